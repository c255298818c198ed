/*
 * Starts a Spring Boot application from the given primary source with Spring's own startup info
 * logging turned off. It then hands the context and logger to StartupInfoLogger for the profile
 * and started messages. A StopWatch times the whole sequence, from before SpringApplication is
 * built until after the profile info is logged.
 */
package com.lc.ibps.cloud.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StopWatch;

public class IbpsApplication {
	static Logger logger = LoggerFactory.getLogger(IbpsApplication.class);
	
	public IbpsApplication() {

	}
	
	public static ConfigurableApplicationContext run(Class<?> primarySource, String... args){
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		SpringApplication app=new SpringApplication(primarySource);
		app.setLogStartupInfo(false);
		ConfigurableApplicationContext context=app.run(args);
		
		StartupInfoLogger startupInfoLogger = new StartupInfoLogger(primarySource);
		startupInfoLogger.logStartupProfileInfo(context,logger);
		
		stopWatch.stop();
		startupInfoLogger.logStarted(context,logger,stopWatch);
		return context;
	}
}
