/*
 * Maps a bean class to its companion class named with a trailing underscore, as AndroidAnnotations
 * generates, and builds an instance by invoking that class's static getInstance_ factory with the
 * injected root context.
 */
package com.calvevio.util;

import android.content.Context;

import java.lang.reflect.Method;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AABeanLocator {
	@RootContext
	Context context;
	
	/**
	 * Falls back to the given class when no underscore class exists, so getInstance then looks for
	 * getInstance_ on the class itself.
	 */
	public Class find(Class<?> clazz) {
		try {
			Class<?> foundClazz = Class.forName(clazz.getName() + "_");
			return foundClazz;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return clazz;
		}
	}
	 
	@SuppressWarnings("unchecked")
	public <T>  T getInstance( Class<T> clazz) {
		Class<?> specificImplClazz = find(clazz);
		try {
			Method m = specificImplClazz.getMethod("getInstance_", Context.class);
			Object instance = m.invoke(null, context);
			return (T) instance;
		}
		catch (Exception e) {
			// Any reflection failure is rethrown unchecked, keeping only the message.
			throw new RuntimeException(e.getMessage());
		}
	}
}
