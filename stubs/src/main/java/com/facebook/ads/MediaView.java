// Stand-in for Facebook Audience Network (com.facebook.ads, an ad service that is not rebuilt): only the members the project calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** The view a native ad draws its main image into once it is registered for interaction. */
public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}
