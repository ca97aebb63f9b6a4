package ru.ixtalor.pricolistov.rememberfriends;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * After a reboot sets the saved reminder and auto-SMS alarms again, as the settings screens set
 * them. The settings cancel what it set through am, pi and piSms.
 */
public class Receiver extends BroadcastReceiver {

    final static String LOG_TAG = "myLogs";
    static AlarmManager am;
    static PendingIntent pi;
    static PendingIntent piSms;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "on Receiver " + intent.getAction());
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pi = setAlarm(context, "time", AlarmReceiver.class, Preferences.BROADCAST_ACTION, 1);
        piSms = setAlarm(context, "timeSms", AutoSenderSms.class, Preferences.BROADCAST_ACTION_AUTO_SMS, 2);
    }

    /**
     * Sets the alarm only when the prefs hold a switched-on time; the PendingIntent is returned
     * either way, so that the settings can cancel it.
     */
    private PendingIntent setAlarm(Context context, String prefsName, Class<?> receiver, String action, int requestCode) {
        Intent alarmIntent = new Intent(context, receiver);
        alarmIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.getBoolean("control", false)) {
            long diff = Preferences.setUpAlarm(prefs.getInt("h", 8), prefs.getInt("m", 0));
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + diff, pendingIntent);
        }
        return pendingIntent;
    }
}
