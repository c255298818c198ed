/*
 * Registers a JVM shutdown hook built from the application config and mail properties. build or
 * the constructor supplies both, and hook returns the same instance so that calls can be chained,
 * e.g. build(config, mail).hook().
 */
package com.lc.ibps.cloud.bootstrap;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.shutdown.runtime.HookThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;

/**
 * Bootstrap 启动器
 * 
 *
 */
public class IbpsBootstrap {
	
	private static final Logger logger = LoggerFactory.getLogger(IbpsBootstrap.class);

	private ApplicationConfig appConfig;
	private MailProperties mailProperties;
	
	@Autowired
	public IbpsBootstrap(ApplicationConfig appConfig, MailProperties mailProperties) {
		this.appConfig = appConfig;
		this.mailProperties = mailProperties;
	}
	
	public static IbpsBootstrap build(ApplicationConfig appConfig, MailProperties mailProperties) {
		return new IbpsBootstrap(appConfig, mailProperties);
	}
	
	/**
	 * 钩子启动
	 * 
	 * <pre>
	 * 	用于杀掉进程，或者重启的时候，进行邮件通知。
	 * </pre>
	 */
	public IbpsBootstrap hook(){
		// The default registration uses HookThread itself.
		return hook(HookThread.class);
	}

	/**
	 * 钩子启动：注册指定的 HookThread 或其子类，由 (ApplicationConfig, MailProperties) 构造
	 */
	public IbpsBootstrap hook(Class<?> hookClass){
		logger.info("add shutdown hook.");
        // hookClass must declare a constructor taking (ApplicationConfig, MailProperties), and the
        // created object must be a HookThread or the cast fails. The registered thread runs when
        // the JVM shuts down.
        Runtime.getRuntime().addShutdownHook((HookThread) BeanUtils.instantiateClass(
                ClassUtils.getConstructorIfAvailable(hookClass, ApplicationConfig.class, MailProperties.class), appConfig, mailProperties));
        return this;
	}
}
