/*
 * A broadcast receiver run by a daily alarm that posts one notification for each row in mytable
 * whose birthday falls on today, then schedules its own next run a day later. onReceive stores the
 * context and intent in fields, reads the isCanceled extra and, unless that is true, builds the
 * PendingIntent that opens Start and hands it to searchBirthday. searchBirthday queries through
 * DB, calls sendNotif for each row, and sendNotif calls createNotificationChannel before posting.
 * Those helpers read the context field, so they depend on onReceive having set it first.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver
{
    final String LOG_TAG = "myLogs";
    PendingIntent pi;
    AlarmManager am;
    NotificationManager nm;
    Context context;
    Intent intent;
    /**
     * Stays false unless the incoming intent carries an isCanceled extra.
     */
    boolean isCanceled;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.intent=intent;
        this.context=context;

        Log.d(LOG_TAG, "on AlarmReceive");

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The field is overwritten only when the extra is present; otherwise it keeps its current
        // value, false by default.
        if(intent.hasExtra("isCanceled"))
        {
            isCanceled=intent.getBooleanExtra("isCanceled", false);
        }

        if(!isCanceled)
        {
            Intent intentStart = new Intent(context, Start.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every run,
            // and every notification opens Start through it.
            pi = PendingIntent.getActivity(context, 0, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
            searchBirthday(context, pi);
        }
    }

    void sendNotif(int id, PendingIntent pi, String name)
    {
        // Called before every notification because the channel must exist on API 26+ before
        // notify; registering a channel id that already exists does not add a second channel.
        createNotificationChannel();

        // "CHANNEL_ID" has to match the id registered in createNotificationChannel, or the
        // notification is posted to a channel that does not exist.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "CHANNEL_ID");

        Resources res = context.getResources();
        nb
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.warn)
                .setTicker(res.getString(R.string.warning))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.greetingBirthday))
                .setContentText(name+" "+context.getResources().getString(R.string.etc));

        Notification n = nb.build();

        // The flags and defaults are ORed into the built Notification, so any bits the builder
        // already set are kept.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        // Posting under an id that is already shown replaces that notification; row ids keep
        // different friends apart.
        nm.notify(id, n);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.birthBoys);
            String description = context.getString(R.string.birthBoys);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void searchBirthday(Context c, PendingIntent pi)
    {
        DB db = new DB(c);
        db.open();
        Log.d(LOG_TAG, "db opened!");
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        // On 5 March the pattern is "05.03%", so a birthday stored as "05.03.1990" matches
        // whatever its year.
        String date = sdf.format(new Date())+"%";
        String query="select _id, name, birthday from mytable where "
                +"image = 1 and "
                +"birthday like '"+date+"';";//today
        Cursor c_birth=db.execQuery(query);
        String name;
        int id;
        // Every matching row is notified, each under its own id.
        while(c_birth.moveToNext())
        {
            name = c_birth.getString(c_birth.getColumnIndex("name"));
            // _id is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException here.
            id=Integer.parseInt(c_birth.getString(c_birth.getColumnIndex("_id")));
            sendNotif(id, pi, name);
        }
        c_birth.close();
        db.close();

        if(!isCanceled)
        {
            Log.d(LOG_TAG, "not canceled");
            // setExact exists only from KITKAT onward; on older versions no next alarm is set, so
            // the daily chain stops after this run.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                //setAlarm
                intent = new Intent(this.context, AlarmReceiver.class);
                intent.setAction(Preferences.BROADCAST_ACTION);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                // The next run is set for exactly INTERVAL_DAY (86,400,000 ms) after now, so any
                // delay in this run carries over into the next one.
                am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                // Reusing the same PendingIntent replaces the pending alarm instead of adding a
                // second one.
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
        else
            am.cancel(pi);
    }
}
