// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): the plug-in only declares fields of this type.
package com.google.android.gms.ads;

public class VideoController {
}
