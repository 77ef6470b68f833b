// Stand-in for Facebook Audience Network (com.facebook.ads, an ad service that is not rebuilt): only the members the project calls.
package com.facebook.ads;

/** Why a load failed: a code and a message. */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
