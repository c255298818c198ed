/*
 * Stores the web root's filesystem path; getRealPath returns null when the content is not on disk.
 */
package com.lc.ibps.base.web.util;

import javax.servlet.ServletContext;

/**
 * 保存Web应用的根路径
 */
public class AppFileUtil {
	private static String appRootPath;

	public static void init(ServletContext servletContext) {
		appRootPath = servletContext.getRealPath("/");
	}
}
