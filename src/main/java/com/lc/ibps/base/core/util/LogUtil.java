/*
 * Copies every entry of the given map into the current thread's SLF4J MDC.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志工具
 */
public class LogUtil {

	public static void setMDC(Map<String, String> contextMap) {
		contextMap.forEach(MDC::put);
	}
}
