// Stand-in for SafeDK (brand-safety instrumentation, not served on Maven Central): only the members the project calls.
package com.safedk.android.utils;

public final class Logger {
    private Logger() {}

    /** SafeDK's debug log of instrumented calls; logs nothing here. */
    public static void d(String message) {}
}
