package com.lc.ibps.base.core.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 启动初始化，只执行一次
 */
@Component
public class BootstrapFactory {
	private static final Logger logger = LoggerFactory.getLogger(BootstrapFactory.class);

	private boolean initialized = false;

	public synchronized void initialization() {
		if (initialized) {
			return;
		}
		initialized = true;
		logger.info("Bootstrap initialized.");
	}
}
