// Stand-in for Crashlytics Answers: events go to the Android log instead of the analytics service.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }
}
