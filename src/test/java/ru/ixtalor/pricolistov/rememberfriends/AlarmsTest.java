/*
 * Robolectric tests that drive the two daily alarms end to end. Each picks a time in Preferences
 * as a user would, fires the scheduled PendingIntent by hand and drains the looper so the receiver
 * runs. They then check the notifications, the SMS recorded by the shadow SmsManager, and that
 * each receiver re-arms itself about a day ahead. The boot test checks that a saved reminder time
 * is scheduled again and that Preferences can cancel it.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTest {

    /**
     * Reads the active notifications from the shadow NotificationManager.
     */
    static StatusBarNotification[] notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Sets a time in the phone settings, as the user does. */
    static void setTimeInSettings(int label, String tag) {
        // The same path the user takes: the settings screen plus SettingsTest.pickTime on the
        // given time label.
        Preferences pref = start(Preferences.class, new Intent()).get();
        SettingsTest.pickTime(pref, pref.findViewById(label), tag, R.id.btnSetTimeDialog);
    }

    @Test
    public void reminderNotifiesTodaysBirthdayAndRearms() throws Exception {
        // Анна's year suffix checks that a full date still matches today. Борис has the alarm off,
        // so two notifications are expected, not three.
        person("Анна", today() + ".1990", "", true, false, "");
        person("Борис", today(), "", false, false, "");
        person("Вера", today(), "", true, false, "");
        setTimeInSettings(R.id.tvTime, "alarm");
        ScheduledAlarm first = alarm(Preferences.BROADCAST_ACTION);
        // send() fires the broadcast now instead of waiting for the trigger time.
        first.operation.send();
        idle();

        // One notification for each birthday with the alarm on.
        StatusBarNotification[] shown = notifications();
        assertEquals(2, shown.length);
        Set<String> texts = new HashSet<>();
        for (StatusBarNotification n : shown) {
            texts.add(n.getNotification().extras.getCharSequence("android.text").toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Анна " + app().getString(R.string.etc),
                "Вера " + app().getString(R.string.etc))), texts);
        ScheduledAlarm next = alarm(Preferences.BROADCAST_ACTION);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // The next trigger lies more than 23 hours (82,800,000 ms) ahead, so the receiver armed
        // the next day rather than firing again now.
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }

    @Test
    public void autoSmsTextsTodaysTargetsAndRearmsItself() throws Exception {
        // Only Анна has auto-SMS on, and her target 222 is one of her two numbers. Борис is left
        // out, so exactly one SMS goes, to 222.
        person("Анна", today(), "111|222", true, true, "222");
        person("Борис", today(), "333", true, false, "333");
        // The SMS text comes from the "text" key of the "textSMS" prefs.
        app().getSharedPreferences("textSMS", Context.MODE_PRIVATE).edit().putString("text", "Поздравляю!").commit();
        setTimeInSettings(R.id.tvTimeAutoSms, "sms");
        alarm(Preferences.BROADCAST_ACTION_AUTO_SMS).operation.send();
        idle();

        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("222", sms.getDestinationAddress());
        assertEquals("Поздравляю!", sms.getText());
        ScheduledAlarm next = alarm(Preferences.BROADCAST_ACTION_AUTO_SMS);
        assertEquals(AutoSenderSms.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // The system hands the sent result back through the sent intent.
        assertEquals(0, notifications().length);
        // An ordered broadcast with RESULT_OK as the starting result code, as the system reports a
        // successful send.
        app().sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals(1, notifications().length);
        assertEquals(app().getString(R.string.titleSmsSent),
                notifications()[0].getNotification().extras.getCharSequence("android.title").toString());
    }

    @Test
    public void bootSetsTheSavedAlarmsAgain() {
        Context ctx = app();
        // Only the reminder prefs are switched on and the SMS prefs are left untouched, so no SMS
        // alarm may appear.
        ctx.getSharedPreferences("time", Context.MODE_PRIVATE).edit().putBoolean("control", true).putInt("h", 8).putInt("m", 30).commit();
        // setPackage limits delivery to the app's own receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        idle();
        ScheduledAlarm reminder = alarm(Preferences.BROADCAST_ACTION);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
        // The 2000 ms tolerance covers the time between scheduling and this check.
        assertEquals(Preferences.setUpAlarm(8, 30), reminder.triggerAtTime - System.currentTimeMillis(), 2000);
        assertNull(alarm(Preferences.BROADCAST_ACTION_AUTO_SMS));

        // The settings cancel what the boot receiver set.
        Preferences pref = start(Preferences.class, new Intent()).get();
        SettingsTest.pickTime(pref, pref.findViewById(R.id.tvTime), "alarm", R.id.btnCancelTime);
        assertNull(alarm(Preferences.BROADCAST_ACTION));
    }
}
