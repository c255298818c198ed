/*
 * Stores one context id per thread; after cleanAll removes it, getId returns null.
 */
package com.lc.ibps.base.web.context;

/**
 * 当前线程的上下文标识
 */
public class ContextUtil {
	private static final ThreadLocal<String> ID = new ThreadLocal<String>();

	public static void setId(String id) {
		ID.set(id);
	}

	public static String getId() {
		return ID.get();
	}

	public static void cleanAll() {
		ID.remove();
	}
}
