package com.tellalix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the HTTP client library that the app ships rather
 * than from the few legacy classes of that package in the Android framework jar, which the AWS
 * client cannot run on.
 */
public class HostTestRunner extends RobolectricTestRunner {

	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
