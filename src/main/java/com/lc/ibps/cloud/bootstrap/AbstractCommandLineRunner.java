/*
 * Runs a fixed startup sequence once Spring Boot has started the context. run calls initLog, init,
 * checkFontOfSim, ext and printLog in that order, and printLog ends by writing the process id to
 * the pid file. init binds AppFileUtil to the servlet context and then asks the BootstrapFactory
 * bean to initialize. Subclasses must supply ext and may override the other protected steps. The
 * class is also a SpringBootServletInitializer, so it can serve as the entry point when deployed
 * in a servlet container.
 */
package com.lc.ibps.cloud.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import com.lc.ibps.base.core.bootstrap.BootstrapFactory;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.management.ManagementFactory;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 启动器实现
 * 
 *
 */
public abstract class AbstractCommandLineRunner extends SpringBootServletInitializer implements CommandLineRunner, ApplicationListener<ContextRefreshedEvent>{
	private static final Logger logger = LoggerFactory.getLogger(AbstractCommandLineRunner.class);

	static {
        // Set when the class loads, so that Log4j2 lets child threads inherit the thread context
        // map.
        System.setProperty("log4j2.isThreadContextMapInheritable", "true");
    }
	
	@Autowired
	protected ApplicationConfig appConfig;
	
	/**
	 * Injected from spring.cloud.client.ip-address; within this class it is only logged by
	 * printLog.
	 */
	@Value("${spring.cloud.client.ip-address}")
	protected String clientAssress;
	
	@Autowired
	private ServletContext servletContext;
	
	@Autowired
	private SecurityProperties securityProperties;
	
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
	}

	@Override
	public void run(String... args) throws Exception {
		initLog();
		init();
		// 检查支持的系统字体
		checkFontOfSim();
		// 扩展工作
		ext();
		printLog();
		
		// parserPassword replaces the password with one '*' per character, so the log shows only
		// its length.
		logger.info("Security actuator user name:{}, password:{}", securityProperties.getUser().getName(), parserPassword(securityProperties.getUser().getPassword()));
	}
	
	/**
	 *  密码解析，输出*号
	 * @param password
	 * @return
	 */
	private String parserPassword(String password) {
		// A blank or null password logs as an empty string; "abc" becomes "***".
		if(StringUtil.isBlank(password)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<password.length();i++) {
			builder.append("*");
		}
		return builder.toString();
	}

	/**
	 * 扩展工作
	 */
	protected abstract void ext();
	
	/**
	 * 初始化日志
	 */
	protected void initLog() {
	}
	
	/**
	 * 初始化Bean
	 */
	protected void init() {
		AppFileUtil.init(servletContext);
		
		BootstrapFactory bootstrap = AppUtil.getBean(BootstrapFactory.class);
		bootstrap.initialization();
	}

	/**
	 * 保存 pid
	 */
	protected void savePid() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the text before '@' in the runtime name, e.g. "12345@host" gives "12345".
		String pid = name.split("@")[0];
		String fullFilePath = appConfig.getPidFileFullPath();
		File pidFile = null;
		try {
			// FileUtil.touch creates the file if it is missing; the pid is written only when the
			// result is a readable regular file.
			pidFile = FileUtil.touch(fullFilePath);
			if(null != pidFile && pidFile.isFile() && pidFile.canRead()){
				FileUtil.writeString(pid, pidFile,"UTF-8");
			}
		} catch(IORuntimeException e){
			logger.error("pidfile write error",e);
			// If the pid file cannot be created or written, the process exits with status 1
			// instead of continuing startup.
			System.exit(1);
		}

		logger.info("PID ==> {}.",pid);
		logger.info("pidfile ==> {}.",fullFilePath);
	}

	/**
	 * 输出日志内容
	 */
	protected void printLog() {
		JvmUtil.jvm();
		logger.info("Locale language ==> {}.", LocaleContextHolder.getLocale().getLanguage());
		logger.info("Locale ip address ==> {}.", clientAssress);

		// savePid runs last, so the pid file is written only after every earlier step in run has
		// completed.
		savePid();
	}
	

	/**
	 * 检查支持的系统字体
	 */
	protected void checkFontOfSim() {
		try {
	    	GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    	Font []fonts =  genv.getAllFonts();
	    	boolean isSim = false;
	    	// Every font name is checked; a missing "宋体" font only logs a warning and startup goes
	    	// on.
	    	for(Font font : fonts) {
	    		if(font.getFontName().contains("宋体")) {
	    			isSim = true;
	    		}
	    	}
	    	if(!isSim) {
	    		logger.warn("System font is not installed of '宋体'.");
	    	}
		}catch(Exception e) {
			logger.error("Get environment fonts error", e);
		}
	}
}
