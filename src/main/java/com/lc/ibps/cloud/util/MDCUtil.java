/*
 * Fills the SLF4J MDC of the current thread with default logging fields and never overwrites a
 * value already present. It copies the current context map, or starts an empty one, and adds each
 * missing key: thread id, operation, trace id, server IP, port and version, client IP, URL,
 * method, headers, parameters and uid. It then sets the merged map back as the thread's context.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * 
 * <pre> 
 * 描述：MDC工具类
 * </pre>
 */
public class MDCUtil {

	/**
	 * 设置默认的mdc值
	 */
	public static void setDefaultMDC(){
		Map<String, String> contextMap = MDC.getCopyOfContextMap();
		if (contextMap == null) {
			contextMap = new HashMap<>();
		}
		// 线程id
		if (!contextMap.containsKey("threadid")) {
			contextMap.put("threadid", Thread.currentThread().getId() + "");
		}
		// 操作标识
		if (!contextMap.containsKey("operation")) {
			contextMap.put("operation", "NA");
		}

		// 请求标识
		if (!contextMap.containsKey("traceid")) {
			contextMap.put("traceid", UniqueIdUtil.getId());
		}

		ApplicationConfig applicationConfig = AppUtil.getBean(ApplicationConfig.class);
		// 服务标识
		if (!contextMap.containsKey("serverip")) {
			// Only the presence of serverip is checked, so an existing serverip also leaves
			// serverport and appversion as they are.
			contextMap.put("serverip", applicationConfig.getIpAddress());
			contextMap.put("serverport", applicationConfig.getPort());
			contextMap.put("appversion", applicationConfig.getVersion());
		}

		if (!contextMap.containsKey("clientip")) {
			contextMap.put("clientip", "127.0.0.1");
		}

		if (!contextMap.containsKey("url")) {
			contextMap.put("url", "/");
		}
		if (!contextMap.containsKey("method")) {
			contextMap.put("method", "NA");
		}
		if (!contextMap.containsKey("headers")) {
			contextMap.put("headers", "{}");
		}
		if (!contextMap.containsKey("paramters")) {
			contextMap.put("paramters", "{}");
		}
		if (!contextMap.containsKey("uid")) {
			contextMap.put("uid", "NA");
		}

		// Replaces the thread's context with the merged copy; because existing keys were kept,
		// only the missing ones actually change.
		MDC.setContextMap(contextMap);
	}
}
