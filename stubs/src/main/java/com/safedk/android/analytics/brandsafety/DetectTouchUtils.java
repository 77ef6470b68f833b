// Stand-in for SafeDK (brand-safety instrumentation, not served on Maven Central): only the members the project calls.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {}

    /** Told of each touch an SDK screen receives; records nothing here. */
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {}

    /** Told of each touch an ad view receives; records nothing here. */
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {}
}
