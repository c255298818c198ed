/*
 * Wraps Hutool StrUtil: blank means null or only whitespace, and empty means null or zero length.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(String s) {
		return StrUtil.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StrUtil.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StrUtil.isEmpty(s);
	}

	/**
	 * 去掉一个结尾的后缀
	 */
	public static String trimSufffix(String s, String suffix) {
		// Removes the suffix once only, e.g. /opt/app// becomes /opt/app/.
		return StrUtil.removeSuffix(s, suffix);
	}
}
