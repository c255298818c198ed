package com.lc.ibps.base.core.util;

import org.apache.logging.log4j.ThreadContext;

/**
 * log4j2 线程上下文工具
 */
public class ThreadContextUtil {

	/**
	 * 清空线程上下文的 map 和 stack
	 */
	public static void cleanAll() {
		// Call this at request end so that pooled threads carry nothing into the next request.
		ThreadContext.clearAll();
	}
}
