/*
 * Binds a servlet request and a servlet response to the current thread in two separate
 * thread-locals, which are set one at a time and cleared together.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 当前线程的请求和响应
 */
public class RequestContext {
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	public static void setHttpServletRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}

	public static void setHttpServletResponse(HttpServletResponse response) {
		RESPONSE.set(response);
	}

	/**
	 * Removes both values instead of setting them to null, so nothing from a finished request
	 * stays on a reused thread.
	 */
	public static void clearHttpReqResponse() {
		REQUEST.remove();
		RESPONSE.remove();
	}
}
