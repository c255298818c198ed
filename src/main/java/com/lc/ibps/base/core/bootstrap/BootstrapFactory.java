/*
 * A Spring component whose initialization method only writes one info line to the log; it keeps no
 * state of its own.
 */
package com.lc.ibps.base.core.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 启动初始化，由启动器在启动时调用一次
 */
@Component
public class BootstrapFactory {
	private static final Logger logger = LoggerFactory.getLogger(BootstrapFactory.class);

	public void initialization() {
		logger.info("Bootstrap initialized.");
	}
}
