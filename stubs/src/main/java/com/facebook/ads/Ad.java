// Stand-in for Facebook Audience Network (com.facebook.ads, an ad service that is not rebuilt): only the members the project calls.
package com.facebook.ads;

/** An ad object, as the listener callbacks hand it back. */
public interface Ad {
}
