/*
 * Covers the settings screen, both in the phone Preferences activity and in PreferencesFragment on
 * the tablet: picking the reminder and auto-SMS times, the SMS text, and export and import of the
 * person table through a dump file. Each picked time is checked in three places: the label, the
 * "time" or "timeSms" shared preferences (control, h, m), and the pending alarm for the matching
 * broadcast action and receiver. Export leaves one file under MDFriend on external storage, which
 * is marked mounted before every test. Import is checked to skip rows already present and a
 * leading line that is no dump row.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Before
    public void sdCard() {
        // Unless the state is set to mounted, external storage counts as unavailable for export
        // and import.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the time picker from a label and presses one of its buttons. */
    static void pickTime(Activity host, TextView label, String tag, int button) {
        click(label);
        // The picker is a DialogFragment found by its tag; its buttons are in its dialog.
        DialogFragment picker = (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
        click(picker.getDialog().findViewById(button));
    }

    /** The picked time is shown, saved in its prefs and set as an alarm for its receiver. */
    private static void setTime(Activity host, int labelId, String tag, String prefsName, String action, Class<?> receiver) {
        TextView label = host.findViewById(labelId);
        pickTime(host, label, tag, R.id.btnSetTimeDialog);
        SharedPreferences time = prefs(prefsName);
        // control true means the time is on. The label must read as h and m padded to two digits,
        // so h 7 and m 5 show "07:05".
        assertTrue(time.getBoolean("control", false));
        assertEquals(label.getText().toString(), String.format("%02d:%02d", time.getInt("h", -1), time.getInt("m", -1)));
        // The alarm's PendingIntent must target this setting's receiver class.
        assertEquals(receiver.getName(), shadowOf(alarm(action).operation).getSavedIntent().getComponent().getClassName());
    }

    private void setTimesAndText(Activity host, Runnable leave) {
        // The reminder and the auto-SMS time each have their own picker tag, prefs file, broadcast
        // action and receiver.
        setTime(host, R.id.tvTime, "alarm", "time", Preferences.BROADCAST_ACTION, AlarmReceiver.class);
        setTime(host, R.id.tvTimeAutoSms, "sms", "timeSms", Preferences.BROADCAST_ACTION_AUTO_SMS, AutoSenderSms.class);
        TextView tvTime = host.findViewById(R.id.tvTime);

        // Cancel in the picker turns the reminder off again.
        pickTime(host, tvTime, "alarm", R.id.btnCancelTime);
        assertFalse(prefs("time").getBoolean("control", true));
        assertEquals(app().getString(R.string.defaultTimeAlarm), tvTime.getText().toString());

        ((EditText) host.findViewById(R.id.editTextChangeTextSMS)).setText("Поздравляю!");
        // The SMS text is checked only after leaving the screen. The phone leaves by pausing, the
        // tablet by switching the slot to the list.
        leave.run();
        assertEquals("Поздравляю!", prefs("textSMS").getString("text", null));
    }

    @Test
    public void phoneSettingsSaveTimesAndSmsText() {
        ActivityController<Preferences> c = start(Preferences.class, new Intent());
        setTimesAndText(c.get(), () -> c.pause());
        // Opened again, the screen shows the saved auto-SMS time.
        TextView again = start(Preferences.class, new Intent()).get().findViewById(R.id.tvTimeAutoSms);
        assertEquals(String.format("%02d:%02d", prefs("timeSms").getInt("h", -1), prefs("timeSms").getInt("m", -1)),
                again.getText().toString());
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletSettingsSaveTimesAndSmsText() {
        Start start = mainMenu();
        tap(start.findViewById(R.id.ll3));
        assertTrue(details(start) instanceof PreferencesFragment);
        setTimesAndText(start, () -> {
            tap(start.findViewById(R.id.ll2));
            assertTrue(details(start) instanceof FindFragment);
        });
    }

    static File[] dumps() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "MDFriend").listFiles();
        // listFiles gives null when the folder does not exist, and an empty array then makes the
        // length check fail plainly.
        return files == null ? new File[0] : files;
    }

    /**
     * Export, then import twice: the rows are there already, then after a delete they come back.
     * A line that is no dump row, put first in the file, is skipped.
     */
    private void exportThenImport(Runnable importDump) throws Exception {
        // The export must have left exactly one dump file.
        assertEquals(1, dumps().length);
        Path dump = dumps()[0].toPath();
        // A non-dump line is put ahead of the file's contents, and the whole file is written back
        // as UTF-8.
        Files.write(dump, ("не строка дампа\n" + new String(Files.readAllBytes(dump), UTF_8)).getBytes(UTF_8));
        importDump.run();
        // The first import finds the row already present, so it is not added twice.
        assertEquals(1, count("1"));
        DB db = new DB(app());
        db.open();
        // Every row is deleted straight through the database, so the next import must restore the
        // row from the file.
        db.getDB().delete("mytable", null, null);
        db.close();
        importDump.run();
        // The restored row has all its fields, including image = 1.
        assertEquals(1, count("name = 'Анна' and birthday = '01.02.1990' and phone = '111|222' and image = 1"));
    }

    @Test
    public void phoneExportThenImport() throws Exception {
        person("Анна", "01.02.1990", "111|222", true, false, "");
        Preferences pref = start(Preferences.class, new Intent()).get();
        click(pref.findViewById(R.id.ivExport));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.toastExportSuccessful), ShadowToast.getTextOfLatestToast());
        exportThenImport(() -> {
            Preferences p = start(Preferences.class, new Intent()).get();
            click(p.findViewById(R.id.ivImport));
            press(DialogInterface.BUTTON_POSITIVE);
        });
        // Two more imports from the first activity each show the dialog, and the row count stays
        // at one.
        for (int i = 0; i < 2; i++) {
            click(pref.findViewById(R.id.ivImport));
            assertTrue(dialog().isShowing());
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(1, count("1"));
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletExportThenImport() throws Exception {
        person("Анна", "01.02.1990", "111|222", true, false, "");
        Start start = mainMenu();
        tap(start.findViewById(R.id.ll3));
        click(details(start).getView().findViewById(R.id.ivExport));
        press(DialogInterface.BUTTON_POSITIVE);
        // On the tablet, import runs from the settings fragment still shown in the details slot.
        exportThenImport(() -> {
            click(details(start).getView().findViewById(R.id.ivImport));
            press(DialogInterface.BUTTON_POSITIVE);
        });
    }
}
