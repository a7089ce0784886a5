/*
 * Shows a long toast saying the service has started on each broadcast it receives, then calls
 * csAlarmUtil.setAlarm with the receiver's context.
 */
package com.dalmenex.hereapp.servizi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.utils.csAlarmUtil;

public class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {



    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DEBUGHEREAPP","Boor Receiver is started");

        // The toast is shown before setAlarm runs, so it appears even if setAlarm throws.
        Toast t = Toast.makeText(context, context.getString(R.string.apphere_service_started), Toast.LENGTH_LONG);
                t.show();

        csAlarmUtil.setAlarm(context);
    }

}
