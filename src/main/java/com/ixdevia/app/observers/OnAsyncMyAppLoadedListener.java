/*
 * Receives the CPObject list once an asynchronous load finishes.
 */
package com.ixdevia.app.observers;

import com.ixdevia.app.entity.CPObject;

import java.util.ArrayList;

public interface OnAsyncMyAppLoadedListener {
    void onFinished(ArrayList<CPObject> cpObjects);
}
