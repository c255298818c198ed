/*
 * Turns objects into JSON text through one shared ObjectMapper with default settings.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// Rethrown unchecked so that callers such as APIResult.toString need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}
