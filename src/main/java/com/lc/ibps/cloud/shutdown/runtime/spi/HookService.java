/*
 * Plug-in contract for shutdown actions: type labels the action in logs and execute performs it.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;

/**
 * <pre> 
 * 描述：spi服务接口
 * </pre>
 */
public interface HookService {
	
	String type();

	void execute(ApplicationConfig appConfig, MailProperties mailProperties);
}
