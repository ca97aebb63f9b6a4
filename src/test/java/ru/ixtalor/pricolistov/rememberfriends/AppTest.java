/*
 * Base class of the Robolectric tests, made of static helpers. The setup helpers write straight
 * into the app's databases, the login row through Start.DBHelper and people through DB. The query
 * helpers read back row counts, scheduled alarms and the latest dialog. start, press, tap and
 * click end with idle, so a test can assert right after calling them.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** Helpers shared by the tests: the app's databases, the main looper and dialogs. */
abstract class AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted work, AsyncTasks and the handler messages that background threads sent. */
    static void idle() {
        // Five rounds with 20 ms sleeps give background threads time to post their results; one
        // idle would only run what is queued at that moment.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last pass picks up messages posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String today() {
        // Day and month as in stored birthdays, for example "15.03", so a person given today() has
        // a birthday today.
        return new SimpleDateFormat("dd.MM").format(new Date());
    }

    /** Puts the login row into enterDB, as Start does after registration. */
    static void registered(String password) {
        SQLiteDatabase db = new Start.DBHelper(app()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Without a password the row stores false and the literal "none" instead of a key.
        cv.put("is_pass", password != null);
        cv.put("password", password == null ? "none" : Crypto.encryptKey(password));
        db.insert("mytable", null, cv);
        db.close();
    }

    /**
     * Fills every column, empty strings for the unused ones, and returns the new row id from
     * addRec.
     */
    static long person(String name, String birthday, String phone, boolean alarm, boolean autoSms, String target) {
        DB db = new DB(app());
        db.open();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("birthday", birthday);
        cv.put("phone", phone);
        cv.put("address", "");
        cv.put("email", "");
        cv.put("image", alarm);
        cv.put("autosendsms", autoSms);
        cv.put("site", "");
        cv.put("notes", "");
        cv.put("target_phone", target);
        long id = db.addRec(cv);
        db.close();
        return id;
    }

    static int count(String where) {
        DB db = new DB(app());
        db.open();
        // where goes into the SQL as is, so callers quote literals themselves; count("1") counts
        // every row.
        Cursor c = db.execQuery("select * from mytable where " + where);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** The alarm set for the given action, or null. */
    static ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Returns the first scheduled alarm whose saved intent has this action.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void press(int which) {
        Button b = dialog().getButton(which);
        b.performClick();
        idle();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    /** The main menu rows answer touches, not clicks: a press and a release inside the row. */
    static void tap(View v) {
        // Down and up at the same point (1, 1), inside the view, count as one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** A registered user without password starts the app and gets the main menu. */
    static Start mainMenu() {
        registered(null);
        return start(Start.class, new Intent(Intent.ACTION_MAIN)).get();
    }

    static Fragment details(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.detailsContent);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }
}
