/*
 * Checks the password switch on the settings screen, both in the phone Preferences activity and in
 * the tablet settings fragment opened from the menu. Turning the switch on opens a dialog with two
 * fields. storedPassword reads the first row of mytable through Start.DBHelper and shows what was
 * written as "flag password". Refused input leaves the switch off and the row as "0 none". An
 * accepted password stores flag 1 with Crypto.encryptKey of the text rather than the text itself.
 * Turning the switch off and confirming brings back "0 none".
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTest {

    static String storedPassword() {
        SQLiteDatabase db = new Start.DBHelper(app()).getReadableDatabase();
        Cursor c = db.query("mytable", null, null, null, null, null, null);
        // Only the first row is read, and moveToFirst's result is not checked.
        c.moveToFirst();
        // The result joins is_pass and password with a space, such as "0 none" or "1 " followed by
        // the key.
        String result = c.getInt(c.getColumnIndex("is_pass")) + " " + c.getString(c.getColumnIndex("password"));
        c.close();
        db.close();
        return result;
    }

    private static void typeTwice(SwitchCompat sw, String pass, String again) {
        // Checking the switch opens the two-field dialog that the lines below fill in.
        sw.setChecked(true);
        ((EditText) dialog().findViewById(R.id.newPass)).setText(pass);
        ((EditText) dialog().findViewById(R.id.newPassAgain)).setText(again);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Empty and mismatched passwords are refused and the switch goes back off; then on and off. */
    static void switchPassword(View settings) {
        SwitchCompat sw = settings.findViewById(R.id.switch_password);
        assertFalse(sw.isChecked());
        // Two empty fields are refused with their own toast before the fields are compared.
        typeTwice(sw, "", "");
        assertEquals(app().getString(R.string.passwordCouldNotBeEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
        typeTwice(sw, "abc", "abd");
        assertEquals(app().getString(R.string.passwordsNotSame), ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
        // Neither refused attempt wrote anything to the row.
        assertEquals("0 none", storedPassword());

        typeTwice(sw, "abc", "abc");
        assertTrue(sw.isChecked());
        assertEquals("1 " + Crypto.encryptKey("abc"), storedPassword());

        sw.setChecked(false);
        // Switching off asks for confirmation, and OK clears the flag and the stored key.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 none", storedPassword());
    }

    @Test
    public void phoneSwitchesThePasswordOnAndOff() {
        registered(null);
        // On a phone the switch is in the Preferences activity's own window.
        switchPassword(start(Preferences.class, new Intent()).get().getWindow().getDecorView());
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletSwitchesThePasswordOnAndOff() {
        Start start = mainMenu();
        // On a tablet, ll3 opens the settings in the details slot, and the same checks run on that
        // fragment's view.
        tap(start.findViewById(R.id.ll3));
        switchPassword(details(start).getView());
    }
}
