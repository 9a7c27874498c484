package com.tellalix.mvolveappcore;

import java.lang.reflect.Method;

/**
 * Reflection helpers, so that optional modules are reached by name only. A class name or a Class
 * means a static call; any other target means a call on that object.
 */
public class MMReflection {

	public static final Class<?>[] noParamsTypes = {};
	public static final Object[] noParamsObject = {};

	//Loading and initializing a class
	public static Class<?> load(String className) throws Exception {
		return Class.forName(className);
	}

	public static Object invoke(String className, String method) throws Exception {
		return invoke(load(className), method);
	}

	public static Object invoke(Class<?> cls, String method) throws Exception {
		return invoke(cls, method, noParamsTypes, noParamsObject);
	}

	public static Object invoke(String className, String method, Class<?>[] types, Object... args) throws Exception {
		return invoke(load(className), method, types, args);
	}

	public static Object invoke(Class<?> cls, String method, Class<?>[] types, Object... args) throws Exception {
		return cls.getMethod(method, types).invoke(null, args);
	}

	public static Object invoke(Object target, String method, Class<?>[] types, Object... args) throws Exception {
		return target.getClass().getMethod(method, types).invoke(target, args);
	}

	public static boolean methodExists(Object target, String method) {
		return methodExists(target.getClass(), method);
	}

	public static boolean methodExists(Class<?> cls, String method) {
		for (Method m : cls.getMethods()) { if (m.getName().equals(method)) { return true; } }
		return false;
	}

	public static Object newInstance(String className, Class<?>[] types, Object... args) throws Exception {
		return load(className).getConstructor(types).newInstance(args);
	}

}
