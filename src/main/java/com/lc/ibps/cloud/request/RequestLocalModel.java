/*
 * Carries a caller address and a string map of load-balancing choices for one request.
 */
package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求上下文：来源地址与负载均衡选择
 */
public class RequestLocalModel {
	private String ip;
	/**
	 * A second put for the same key replaces the first value, and a key never put reads as null.
	 */
	private final Map<String, String> loadBalance = new HashMap<String, String>();

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void putLoadBalance(String key, String value) {
		loadBalance.put(key, value);
	}

	public String getLoadBalance(String key) {
		return loadBalance.get(key);
	}
}
