package com.lc.ibps.base.core.util;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 从Environment绑定列表和对象配置
 */
public class EnvUtil {

	/**
	 * @return the list bound from key[0], key[1], ... or from a comma list; null when absent
	 */
	public static <T> List<T> getProperties(Environment env, String key, Class<T> type) {
		// Binder.get reads the environment on every call, so properties changed at runtime are
		// picked up.
		return Binder.get(env).bind(key, Bindable.listOf(type)).orElse(null);
	}

	/**
	 * @return the object bound from key.*; null when absent
	 */
	public static <T> T getObjectProperty(Environment env, String key, Class<T> type) {
		// Binding throws when a present value cannot be converted to the target type.
		return Binder.get(env).bind(key, type).orElse(null);
	}
}
