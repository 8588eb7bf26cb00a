package com.vk.sdk.api;

/** Stand-in for a VK SDK error (sign-in service, not rebuilt). */
public class VKError {

    public static final int VK_CANCELED = -102;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
