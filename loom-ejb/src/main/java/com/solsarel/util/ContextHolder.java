/*
 * Keeps a per-thread map of named values, created lazily; cleanup discards it, so the next access
 * starts empty.
 */
package com.solsarel.util;

import java.util.HashMap;
import java.util.Map;

public class ContextHolder {
	
	private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<Map<String, Object>>();

	private ContextHolder() {
	}

	private static void init(){
		if (CONTEXT.get() == null) {
			CONTEXT.set(new HashMap<String,Object>());
		}
	}
	
	public static void put(String key, Object val) {
		init();
		CONTEXT.get().put(key, val);
	}

	public static Object get(String key) {
		init();
		return CONTEXT.get().get(key);
	}
	
	/**
	 * Returns the live map, so changes through it show in later get calls.
	 */
	public static Map<String, Object> getMap() {
		init();
		return CONTEXT.get();
	}

	public static void cleanup() {
		CONTEXT.remove();
	}
}
