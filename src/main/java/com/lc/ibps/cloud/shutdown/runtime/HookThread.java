/*
 * Runs as a thread at shutdown: it logs the application name and port, then runs each HookService
 * found through the service loader, one after another on this thread, passing each the application
 * config and mail properties.
 */
package com.lc.ibps.cloud.shutdown.runtime;

import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主要用于监听停服等事件然后执行相关操作，如发送邮件、短信等
 */
public class HookThread extends Thread {
	protected static final Logger logger = LoggerFactory.getLogger(HookThread.class);

	protected ServiceLoader<HookService> hookServices = SpiServiceUtil.loadAll(HookService.class);

	protected ApplicationConfig appConfig;
	protected MailProperties mailProperties;
	private HookThread() {
	}

	/**
	 * mailProperties stays null with this constructor, so a mail hook receives null and skips
	 * sending.
	 */
	public HookThread(ApplicationConfig appConfig) {
		this();
		this.appConfig = appConfig;
	}

	public HookThread(ApplicationConfig appConfig,MailProperties mailProperties){
		this();
		this.appConfig=appConfig;
		this.mailProperties=mailProperties;
	}

	@Override
	public void run() {
		logger.warn("Hook: {} Shutdown on port(s) {}.", appConfig.getName(), appConfig.getPort());
		Iterator<HookService> hookServiceIterator = hookServices.iterator();
		HookService hookService = null;
		while (hookServiceIterator.hasNext()) {
			hookService = hookServiceIterator.next();
			logger.info("Hook service of type {} executing.", hookService.type());
			// Nothing here catches an exception, so a throwing service stops the ones after it.
			hookService.execute(appConfig,mailProperties);
		}

	}

}
