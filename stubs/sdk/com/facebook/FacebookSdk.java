// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context it is initialised with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize has been called. */
    public static Context getApplicationContext() {
        // Unlike the SDK, which throws before initialisation, this never throws.
        return applicationContext;
    }
}
