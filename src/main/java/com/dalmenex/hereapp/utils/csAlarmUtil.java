package com.dalmenex.hereapp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dalmenex.hereapp.servizi.AlarmReceiver;

import java.util.Calendar;

/**
 *
 * Classe che contiene metodi per la gestione degli allarmi
 *
 */
public class csAlarmUtil {

    /**
     * Imposta l'allarme tarato sui parametri del servizio di ricerca in base a quando e' stato avviato l'ultima volta
     * @param ctx
     * @return la data in ms dell'allarme impostato
     */
    public static long setAlarm(Context ctx)
    {
        // With isbeta false, the start is offset by difftime and the alarm repeats with the
        // configured delay. With true, it would start in 2 minutes and repeat every 2 minutes.
        boolean isbeta = false;
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
        // Every method here uses request code 0 and this same Intent, so each call refers to the
        // same PendingIntent. A new alarm replaces the previous one, and deleteAlarms cancels it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, 0);

        MyAppSettings ma = new MyAppSettings(ctx);
        long difftime = 0;
        Calendar alarmStartTime = Calendar.getInstance();

        // 0 means no time is stored, so the current time is saved as the reference and difftime
        // stays 0, which starts the alarm now.
        if (ma.get_last_time_notification() == 0){
            ma.set_last_time_notification(alarmStartTime.getTimeInMillis());

            ma.save();
        }else{
            alarmStartTime.setTimeInMillis(ma.get_last_time_notification());

            // Example: a reference 20 minutes ago with a 60 minute delay gives an offset of 40
            // minutes, the time left. Once more than the delay has passed, the offset drops to 10
            // seconds. The stored reference is not updated on this path.
            difftime = Calendar.getInstance().getTimeInMillis() - alarmStartTime.getTimeInMillis();
            long gaptime = CSUtil.getDelaymmsTimeFromItemPos(ctx, ma.getTimer_delay());

            if (difftime > gaptime){
                difftime = 10000;
            } else {
                difftime = gaptime - difftime;
            }
        }

        alarmStartTime = Calendar.getInstance();

        Log.i("ALARM BEFORE ", "" + alarmStartTime.get(Calendar.HOUR_OF_DAY) + ":" + alarmStartTime.get(Calendar.MINUTE) + ":" +alarmStartTime.get(Calendar.SECOND));

        if (isbeta){
            alarmStartTime.add(Calendar.MINUTE, 2);
        }else{
            // The int cast holds offsets only up to Integer.MAX_VALUE ms, about 24.8 days.
            alarmStartTime.add(Calendar.MILLISECOND, (int)difftime);
        }

        Log.i("ALARM AFTER  ", "" + alarmStartTime.get(Calendar.HOUR_OF_DAY) + ":" + alarmStartTime.get(Calendar.MINUTE) + ":" +alarmStartTime.get(Calendar.SECOND));

        Log.i("...", "alarm ="+alarmStartTime.getTimeInMillis());

        Log.i("SAVE ALARM SET  ", "" + alarmStartTime.get(Calendar.HOUR_OF_DAY) + ":" + alarmStartTime.get(Calendar.MINUTE) + ":" +alarmStartTime.get(Calendar.SECOND));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC alarms do not wake the device; a due alarm is delivered at the next wake-up.
            // From KitKat, repeating alarms are inexact.
            alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), (isbeta) ? 2 * 60 * 1000 : CSUtil.getDelaymmsTimeFromItemPos(ctx, ma.getTimer_delay()), pendingIntent);
        }else{
            alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), (isbeta) ? 2 * 60 * 1000 : CSUtil.getDelaymmsTimeFromItemPos(ctx, ma.getTimer_delay()), pendingIntent);
        }

        return alarmStartTime.getTimeInMillis();
    }

    /**
     * Imposta l'allarme per pTimeLong se e' maggiore (ms) rispetto all'orario corrente,
     * altrimenti aggiunge 5 minuti a partire dall'orario corrente.
     * @param ctx
     * @param pTimeLong
     * @return la data in ms dell'allarme impostato
     */
    public static long setAlarm(Context ctx, long pTimeLong)
    {
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, 0);

        Calendar alarmStartTime = Calendar.getInstance();
        Log.i("...", "pTimeLong="+pTimeLong + "   calendar time" +alarmStartTime.getTimeInMillis());
        // A time already past is replaced by now plus 5 minutes. Calendar is lenient by default,
        // so 10:58 becomes 11:03.
        if (pTimeLong < alarmStartTime.getTimeInMillis()){
            Log.i("...", "set alarm new time");
            alarmStartTime.set(Calendar.MINUTE, alarmStartTime.get(Calendar.MINUTE) + 5);
        }else{
            Log.i("...", "set alarm from boot");
            alarmStartTime.setTimeInMillis(pTimeLong);
        }

        Log.i("SAVE ALARM SET  ", "" + alarmStartTime.get(Calendar.HOUR_OF_DAY) + ":" + alarmStartTime.get(Calendar.MINUTE) + ":" +alarmStartTime.get(Calendar.SECOND));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, set() may be deferred by the system, so setExact keeps the requested
            // time. This alarm fires once and does not repeat.
            alarmManager.setExact(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), pendingIntent);
        }

        return alarmStartTime.getTimeInMillis();
    }

    /**
     * Cancella gli allarmi
     * @param ctx
     */
    public static void deleteAlarms(Context ctx)
    {
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent updateServiceIntent = new Intent(ctx, AlarmReceiver.class);
        // must match the broadcast PendingIntent used when the alarm was set
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(ctx, 0, updateServiceIntent, 0);
        try
        {
            alarmManager.cancel(pendingUpdateIntent);
        }
        catch (Exception e)
        {
            // A failure is only logged, and the caller gets no signal.
            Log.e("appiness", "AlarmManager update was not canceled. " + e.toString());
        }
    }
}
