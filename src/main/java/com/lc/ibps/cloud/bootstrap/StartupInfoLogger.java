/*
 * Writes two kinds of startup log lines: the Spring profiles in use, and how long startup took as
 * measured by a StopWatch the caller passes in.
 */
package com.lc.ibps.cloud.bootstrap;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

/**
 * 启动信息日志：激活的 profile 与启动耗时
 */
public class StartupInfoLogger {
	/**
	 * Only its simple name appears in the started line.
	 */
	private final Class<?> sourceClass;

	public StartupInfoLogger(Class<?> sourceClass) {
		this.sourceClass = sourceClass;
	}

	public void logStartupProfileInfo(ApplicationContext context, Logger logger) {
		String[] profiles = context.getEnvironment().getActiveProfiles();
		// With no active profile Spring falls back to its default profiles, so those are listed
		// instead.
		if (profiles.length == 0) {
			logger.info("No active profile set, falling back to default profiles: {}",
					StringUtils.arrayToCommaDelimitedString(context.getEnvironment().getDefaultProfiles()));
		} else {
			logger.info("The following profiles are active: {}", StringUtils.arrayToCommaDelimitedString(profiles));
		}
	}

	public void logStarted(ApplicationContext context, Logger logger, StopWatch stopWatch) {
		// The total counts only the StopWatch's completed tasks, so a task still running is left
		// out of the seconds shown.
		logger.info("Started {} in {} seconds", sourceClass.getSimpleName(), stopWatch.getTotalTimeSeconds());
	}
}
