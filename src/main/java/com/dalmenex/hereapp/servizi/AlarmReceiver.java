/*
 * Receives a broadcast and starts AlarmService, which gets the position and runs the pointag
 * search.
 */
package com.dalmenex.hereapp.servizi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "HereApp - AlarmReceiver";
    private static final String ACTION_START = "com.dalmenex.hereapp.servizi.action.FOO";
    private static final String ACTION_STOP = "com.dalmenex.hereapp.servizi.action.BAZ";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Alarm Receiver has received.");

        // The intent has no action, so AlarmService treats this start as not coming from
        // BOOTSTRAP.
        Intent serviceIntent = new Intent(context, AlarmService.class);
        context.startService(serviceIntent);

    }
}
