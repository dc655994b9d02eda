/*
 * Runs each test in Robolectric's sandbox as usual, but with org.apache.http loaded from the test
 * class path instead of by the sandbox.
 */
package com.ixterel.airtameapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, leaving org.apache.http to the class path: android-all holds older copies of it. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from the base configuration, so every other instrumentation rule is
        // kept and only this exclusion is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
