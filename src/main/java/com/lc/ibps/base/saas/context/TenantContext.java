/*
 * Keeps one tenant per thread; clear removes it so a reused thread starts without one.
 */
package com.lc.ibps.base.saas.context;

/**
 * 当前线程的租户
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT = new ThreadLocal<String>();

	public static void clear() {
		TENANT.remove();
	}
}
