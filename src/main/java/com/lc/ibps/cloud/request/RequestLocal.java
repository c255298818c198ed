/*
 * Holds one RequestLocalModel per thread; being inheritable, threads created while it is set start
 * with the same reference until remove is called.
 */
package com.lc.ibps.cloud.request;

/**
 * 请求上下文缓存
 */
public class RequestLocal {
	private static final ThreadLocal<RequestLocalModel> CURRENT_LOCAL = new InheritableThreadLocal<RequestLocalModel>();

	public static RequestLocalModel current(){
		return CURRENT_LOCAL.get();
	}
	public static void setCurrent(RequestLocalModel current){
		CURRENT_LOCAL.set(current);
	}
	public static void remove(){
		CURRENT_LOCAL.remove();
	}
}
