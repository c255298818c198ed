package com.lc.ibps.base.core.util.string;

import java.util.Collection;

import org.springframework.util.AntPathMatcher;

/**
 * URL 与 Ant 风格模式的匹配
 */
public class StringValidator {
	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	public static boolean valid(String pattern, String url) {
		return MATCHER.match(pattern, url);
	}

	public static boolean isMatchUrl(String url, Collection<String> patterns) {
		// True as soon as one pattern matches; an empty collection gives false.
		return patterns.stream().anyMatch(pattern -> valid(pattern, url));
	}
}
