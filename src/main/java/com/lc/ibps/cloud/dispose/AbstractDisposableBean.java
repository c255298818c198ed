/*
 * Spring calls destroy on this bean when the application context shuts down; it logs the
 * configured name and port from the injected ApplicationConfig, then hands off to the subclass's
 * execute hook.
 */
package com.lc.ibps.cloud.dispose;

import com.lc.ibps.cloud.config.ApplicationConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 实现DisposableBean，所以在整个应用关闭的时候，执行该方法
 */
public abstract class AbstractDisposableBean implements DisposableBean {
	private final static Logger logger = LoggerFactory.getLogger(AbstractDisposableBean.class);
	
	@Autowired
	protected ApplicationConfig appConfig;

	/**
	 * 实现DisposableBean接口的方法，该方法会被执行
	 */
	@Override
	public void destroy() throws Exception {
		logger.info("Dispose: {} destroy on port(s) {}.", appConfig.getName(), appConfig.getPort());

		// Runs only after the log line, so appConfig must already be injected, and any exception
		// thrown by execute propagates out of destroy.
		execute();
	}

	/**
	 * 执行销毁逻辑
	 */
	protected abstract void execute();

}
