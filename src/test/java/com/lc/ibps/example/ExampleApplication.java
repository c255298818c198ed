/*
 * A minimal service built on the library: main starts it through IbpsApplication, @ShutdownHook
 * with no hook class given registers the default hook, and ext is the runner's extension point.
 */
package com.lc.ibps.example;

import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;
import com.lc.ibps.cloud.shutdown.annotation.ShutdownHook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example service on this library: `mvn spring-boot:run` starts it.
 */
@SpringBootApplication
@ShutdownHook
public class ExampleApplication extends AbstractCommandLineRunner {
	private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

	public static void main(String[] args) {
		IbpsApplication.run(ExampleApplication.class, args);
	}

	@Override
	protected void ext() {
		// appConfig is inherited from AbstractCommandLineRunner.
		logger.info("Example service {} ready.", appConfig.getName());
	}
}
