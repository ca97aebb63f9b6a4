/*
 * A broadcast receiver with three roles, chosen by the intent action: the daily auto-SMS alarm,
 * and the SENT and DELIVERED results of the texts it sends itself. For the alarm, searchBirthday
 * finds today's rows that have autosendsms set and calls sendSMS for each one. sendSMS attaches
 * SENT and DELIVERED PendingIntents, and when those broadcasts arrive, onReceive reads
 * getResultCode and shows a toast. A successful send also posts a notification that names the
 * friend. The fields context, pi, nm and sPrefTextSMS are set at the top of onReceive, and every
 * other method reads them.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoSenderSms extends BroadcastReceiver
{
    final String LOG_TAG = "myLogs";
    PendingIntent pi;
    AlarmManager am;
    SharedPreferences sPrefTextSMS;
    NotificationManager nm;
    Context context;
    Intent intent;
    boolean isCanceled;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(LOG_TAG, "on AutoSenderSmsReceive");

        this.intent = intent;
        this.context=context;

        // The notification tap target is built for every broadcast, even though only a successful
        // SENT result uses it.
        Intent intentStart = new Intent(context, Start.class);
        sPrefTextSMS=context.getSharedPreferences("textSMS", Context.MODE_PRIVATE);
        //Пендинг интент для нотификаций
        pi = PendingIntent.getActivity(context, 7, intentStart, 0);

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // SENT and DELIVERED are checked first; any other action, including the alarm's
        // BROADCAST_ACTION_AUTO_SMS, falls through to the birthday search.
        if (intent.getAction().equals(SENT))
        {
            String name=intent.getStringExtra("name");
            int id=intent.getIntExtra("id", 0);
            // Result codes not listed here are ignored without a toast.
            switch (getResultCode()) {
                case Activity.RESULT_OK://при успешном отправлении смс
                {
                    Log.d(LOG_TAG, "sms sent");
                    // The id comes from the current time cast to int, which keeps the low 32 bits,
                    // so each sent SMS gets its own notification instead of replacing an earlier
                    // one.
                    sendNotif((int)System.currentTimeMillis(), pi, name);
                    Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
                }
                break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (intent.getAction().equals(DELIVERED))
        {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:// при доставке смс
                    Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
                    break;
                // RESULT_CANCELED here means the delivery report came back as not delivered.
                case Activity.RESULT_CANCELED:// если не доставлено
                    Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
                    break;
            }
        }else
        {
            // As in AlarmReceiver, isCanceled changes only when the extra is present.
            if (intent.hasExtra("isCanceled"))
            {
                isCanceled = intent.getBooleanExtra("isCanceled", false);
            }
            if (!isCanceled)
            {
                searchBirthday(context);
            }
        }
    }

    private void searchBirthday(Context c)
    {
        DB db = new DB(c);
        db.open();
        Log.d(LOG_TAG, "db opened!");
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        // For 31 December the pattern is "31.12%", which matches any birthday string that starts
        // with that day and month.
        String date = sdf.format(new Date())+"%";


        // Every matching row gets an SMS, as AlarmReceiver notifies every one. Rows also need
        // autosendsms = 1.
        String query="select _id, name, target_phone from mytable where "
                +"image = 1 and "
                +"autosendsms = 1 and "
                +"birthday like '"+date+"';";//today
        Cursor c_birth=db.execQuery(query);

        while(c_birth.moveToNext())
        {
            Log.d(LOG_TAG, "c.movetonext()");
            String name = c_birth.getString(c_birth.getColumnIndex("name"));
            int id=Integer.parseInt(c_birth.getString(c_birth.getColumnIndex("_id")));
            String phone = c_birth.getString(c_birth.getColumnIndex("target_phone"));
            Log.d(LOG_TAG, "phone="+phone);
            // The message is looked up for each row: the "text" value from the "textSMS"
            // preferences, or defaultTextSMS if nothing is saved.
            sendSMS(phone, sPrefTextSMS.getString("text", context.getResources().getString(R.string.defaultTextSMS)), name, id);
        }
        c_birth.close();
        db.close();

        if(!isCanceled)
        {
            Log.d(LOG_TAG, "not canceled");
            // Without setExact, on versions before KITKAT, no next alarm is scheduled and
            // auto-sending stops after this run.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                //setExact
                // The next run comes back here, with the action and request code 2 that the
                // settings use for the auto-SMS alarm.
                intent = new Intent(context, AutoSenderSms.class);
                intent.setAction(Preferences.BROADCAST_ACTION_AUTO_SMS);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        2,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP wakes the device at now plus one day, so the run time shifts by
                // however late this run was.
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
        else
            am.cancel(pi);
    }

    /**
     * Obtained once for each receiver instance, when its fields are initialised.
     */
    SmsManager smsManager = SmsManager.getDefault();
        /**
         * These action strings link sendSMS to onReceive: the result intents carry them, and
         * onReceive branches on them.
         */
        private final String SENT = "SEND_SMS";
        private final String DELIVERED = "SMS_DELIVERED";

    private void sendSMS(String phoneNumber, String message, String name, int id)
    {
        Log.d(LOG_TAG, "starting sending...");
        Intent sentIntent = new Intent(SENT);
        sentIntent.putExtra("name", name);
        sentIntent.putExtra("id", id);
        // The request code is the row id, so different friends get separate PendingIntents. With
        // flags 0, an existing matching one is returned unchanged.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, id,
                sentIntent,
                0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, id,
                new Intent(DELIVERED),
                0);

        // A null service centre uses the default one. sentPI fires with the send result code, and
        // deliveredPI fires when the delivery report arrives.
        smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    private void sendNotif(int id, PendingIntent pi, String name)
    {
        Log.d(LOG_TAG, "id="+id+" pi = "+pi+" name="+name);
        // The title is titleSmsSent and the text is only the friend's name, which came through the
        // SENT intent's extra.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

        Resources res = context.getResources();
        nb
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.warn)
                .setTicker(res.getString(R.string.warning))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.titleSmsSent))
                .setContentText(name);

        Notification n = nb.build();

        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        // Posts under the time-based id passed in from onReceive.
        nm.notify(id, n);
    }
}
