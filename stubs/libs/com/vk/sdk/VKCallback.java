package com.vk.sdk;

import com.vk.sdk.api.VKError;

/** Stand-in for the VK SDK result callback (sign-in service, not rebuilt). */
public interface VKCallback<RESULT> {

    void onResult(RESULT res);

    void onError(VKError error);
}
