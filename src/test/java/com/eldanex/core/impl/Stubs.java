package com.eldanex.core.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: an interface whose methods answer from a map by method name, and otherwise with
 * an empty list or map, false, zero or null.
 */
final class Stubs
{
	static <T> T of(Class<T> type, Map<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> r = method.getReturnType();
			if (r == List.class)
				return new ArrayList<Object>();
			if (r == Map.class)
				return new HashMap<Object, Object>();
			// a primitive's default: false or zero
			return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		}));
	}
}
