/*
 * Drives the app's first launch the way the launcher would. Start asks for registration by
 * starting Recorderer for a result. The test fills Recorderer's two password fields, presses
 * register, and hands Recorderer's result code and intent back to Start by hand. register returns
 * null when Recorderer stays open, and otherwise returns Start after the result has been
 * delivered, so each test can check whether the main menu or the password entry screen is showing.
 * Pressing back at registration sends RESULT_CANCELED and finishes Start; after a successful
 * entry, back asks for confirmation first.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTest {

    /** Registers through Recorderer and hands its result back to Start, as the host would. */
    private Start register(String password, String again) {
        // Start is launched with ACTION_MAIN, as from the launcher. On a first start it calls
        // startActivityForResult for registration, and the shadow records the request instead of
        // running it.
        ActivityController<Start> controller = start(Start.class, new Intent(Intent.ACTION_MAIN));
        Start start = controller.get();
        // This takes the recorded request. Its intent is also the key that receiveResult needs
        // further down.
        Intent toRegister = shadowOf(start).getNextStartedActivityForResult().intent;
        // Confirms that the first start leads to registration and to no other screen.
        assertEquals(Recorderer.class.getName(), toRegister.getComponent().getClassName());
        Recorderer rec = start(Recorderer.class, toRegister).get();
        ((EditText) rec.findViewById(R.id.newPass)).setText(password);
        ((EditText) rec.findViewById(R.id.newPassAgain)).setText(again);
        click(rec.findViewById(R.id.btnRegister));
        // If Recorderer is still open after the click, the input was refused (for example "secret"
        // against "other"). With no result to deliver, null tells the caller so.
        if (!rec.isFinishing()) {
            return null;
        }
        // Robolectric does not pass results between activities on its own. The code and intent
        // that Recorderer set are handed to Start, as onActivityResult would receive them.
        shadowOf(start).receiveResult(toRegister, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
        idle();
        return start;
    }

    @Test
    public void registeringWithoutPasswordOpensTheMenu() {
        // Both fields empty means no password, so the menu shows at once with no entry screen.
        Start start = register("", "");
        assertNotNull(start.findViewById(R.id.mainMenu));
    }

    @Test
    public void passwordIsAskedAtTheEnterScreen() {
        // Mismatched fields keep Recorderer open, so register gives null and the latest toast
        // names the mismatch.
        assertEquals(null, register("secret", "other"));
        assertEquals(app().getString(R.string.passwordsNotSame), ShadowToast.getTextOfLatestToast());

        Start start = register("secret", "secret");
        // Once a password is set, Start shows the entry screen and mainMenu is not in its layout.
        assertEquals(null, start.findViewById(R.id.mainMenu));
        EditText pass = start.findViewById(R.id.etxPasswordForEnter);
        shadowOf(start).setCurrentFocus(pass);
        pass.setText("wrong");
        click(start.findViewById(R.id.btxEnter));
        // A wrong password only shows a toast; the menu stays hidden.
        assertEquals(app().getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertEquals(null, start.findViewById(R.id.mainMenu));

        pass.setText("secret");
        click(start.findViewById(R.id.btxEnter));
        assertNotNull(start.findViewById(R.id.mainMenu));

        // Once entered, back asks before leaving.
        start.onBackPressed();
        assertEquals(app().getString(R.string.exitFromProg), dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // Moves the main looper's clock on by 600 ms, so work posted with a delay up to that runs
        // before the finish is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(start.isFinishing());
    }

    @Test
    public void backAtRegistrationEndsTheApp() {
        ActivityController<Start> controller = start(Start.class, new Intent(Intent.ACTION_MAIN));
        Start start = controller.get();
        Intent toRegister = shadowOf(start).getNextStartedActivityForResult().intent;
        Recorderer rec = start(Recorderer.class, toRegister).get();
        // Back on the registration screen must report RESULT_CANCELED.
        rec.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
        // Start receives the cancel with no data intent and finishes itself, which ends the app.
        shadowOf(start).receiveResult(toRegister, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }
}
