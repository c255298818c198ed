/*
 * Reads the gateway secret and the inner-call secret from the Spring Environment; each falls back
 * to a built-in value when its property is unset.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.AppUtil;

import org.springframework.core.env.Environment;

/**
 * 网关和内部调用的密钥
 */
public class SecrectUtil {
	public static final String gatewaySecretKey = "client.gateway.secret";
	public static final String innerSecretKey = "client.inner.secret";

	/**
	 * Fetches the Environment on every call, so changed properties take effect at once; this fails
	 * before Spring has set AppUtil's context.
	 */
	public static String getGatewaySecretValue() {
		return AppUtil.getBean(Environment.class).getProperty(gatewaySecretKey, "ibps-gateway-secret");
	}

	public static String getInnerSecretValue() {
		return AppUtil.getBean(Environment.class).getProperty(innerSecretKey, "ibps-inner-secret");
	}
}
