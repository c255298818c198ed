/*
 * Emptiness checks that hand every object to Hutool's ObjectUtil.isEmpty; isNotEmpty is simply the
 * negation of isEmpty.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象判空：null、空字符串、空集合、空Map、空数组均为空
 */
public class BeanUtils {

	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
