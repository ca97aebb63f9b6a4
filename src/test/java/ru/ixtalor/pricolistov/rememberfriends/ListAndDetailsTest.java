/*
 * Exercises the contact list and the person details on phone and tablet layouts. On a phone, Start
 * opens ShowAllList for a result, and the list opens ShowPersonInfo for a result; each result is
 * handed back with receiveResult. On a tablet (sw600dp-land) the same steps happen in fragments
 * inside Start, and the details slot switches between PersonInfoFragment, InputEditPersonFragment
 * and FindFragment. callAndSms is shared by both layouts, so call, SMS and the auto-SMS box are
 * checked the same way whichever host shows the details view. The database is checked through
 * count with SQL where-clauses against the row id that person returns.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListAndDetailsTest extends AppTest {

    /** Call and SMS: a chooser for several phones, the dialer or SMS app at once for one. */
    static void callAndSms(Activity host, View details, long annaId) {
        // Anna's phones are "111|222", so the call image opens a list. Item 1 is "222", and the
        // dial intent must carry tel:222.
        click(details.findViewById(R.id.callImage));
        ((ListView) dialog().findViewById(R.id.lvPhones)).setItemChecked(1, true);
        press(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity pops the intent, so the SMS check below sees only the SMS intent.
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:222", dial.getDataString());

        click(details.findViewById(R.id.sendSmsImage));
        // No item is checked before OK, yet the SMS goes to 111, which is both her first phone and
        // her target phone.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:111", sms.getDataString());

        ((CheckBox) details.findViewById(R.id.chBAutoSendingSms)).setChecked(false);
        // Unchecking the box writes autosendsms = 0 to her row at once, with no save step.
        assertEquals(1, count("_id = " + annaId + " and autosendsms = 0"));
    }

    @Test
    public void phoneListSearchAndDetails() {
        // The returned row id is used in the where-clauses and compared with the intent extra.
        long anna = person("Анна", "01.02", "111|222", true, true, "111");
        person("Борис", "03.04", "333", true, false, "");
        Start start = mainMenu();
        tap(start.findViewById(R.id.ll2));
        Intent toList = shadowOf(start).getNextStartedActivityForResult().intent;
        ShowAllList list = start(ShowAllList.class, toList).get();
        ListView lv = list.findViewById(R.id.lvMain);
        // Both rows are listed at first. Typing "Ан" leaves only Анна, since Борис does not match.
        assertEquals(2, lv.getAdapter().getCount());
        ((EditText) list.findViewById(R.id.etSearch)).setText("Ан");
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        Intent toDetails = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list passes the id as an int extra. It is widened to long for the comparison, and -1
        // shows the extra is missing.
        assertEquals(anna, toDetails.getIntExtra("_id", -1));

        ShowPersonInfo info = start(ShowPersonInfo.class, toDetails).get();
        callAndSms(info, info.getWindow().getDecorView(), anna);
        ((CheckBox) info.findViewById(R.id.chBAlarmPerson)).setChecked(false);
        click(info.findViewById(R.id.deleteImage));
        assertEquals(app().getString(R.string.deleteContact), dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete dialog removes the row and finishes the details screen.
        assertEquals(0, count("_id = " + anna));
        assertTrue(info.isFinishing());

        // Back in the list, the result makes it reload. With "Ан" still in the search field and
        // Анна gone, no rows remain.
        shadowOf(list).receiveResult(toDetails, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(0, lv.getAdapter().getCount());
        list.onBackPressed();
        // Leaving the list reports RESULT_OK with isEdited true, because a row was deleted below
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("isEdited", false));
    }

    @Test
    public void phoneDetailsSaveTheAlarmBoxOnLeaving() {
        long boris = person("Борис", "03.04", "333", true, false, "");
        // Opens the details screen straight from an int id extra, without going through the list.
        ShowPersonInfo info = start(ShowPersonInfo.class, new Intent().putExtra("_id", (int) boris)).get();
        ((CheckBox) info.findViewById(R.id.chBAlarmPerson)).setChecked(false);
        info.onBackPressed();
        // The alarm box is written only when the screen is left: back stores image = 0 and flags
        // isEdited in the result.
        assertEquals(1, count("_id = " + boris + " and image = 0"));
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("isEdited", false));
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletListSearchDetailsEditAndDelete() {
        long anna = person("Анна", "01.02", "111|222", true, true, "111");
        person("Борис", "03.04", "333", true, false, "");
        Start start = mainMenu();
        tap(start.findViewById(R.id.ll2));
        // On a tablet the search field lives in the header fragment, while the results list sits
        // in the details slot.
        View header = start.getFragmentManager().findFragmentById(R.id.header).getView();
        ((EditText) header.findViewById(R.id.etSearch)).setText("Ан");
        ListView lv = details(start).getView().findViewById(R.id.lvMain);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        // The item click replaces the details fragment through a transaction. Idling lets it
        // commit before the slot's type is checked.
        idle();
        assertTrue(details(start) instanceof PersonInfoFragment);

        callAndSms(start, details(start).getView(), anna);
        ((CheckBox) details(start).getView().findViewById(R.id.chBAlarmPerson)).setChecked(false);
        // On the tablet, unchecking the alarm box is in the row at once, with no leaving step.
        assertEquals(1, count("_id = " + anna + " and image = 0"));

        click(details(start).getView().findViewById(R.id.editImage));
        assertTrue(details(start) instanceof InputEditPersonFragment);
        View form = details(start).getView();
        ((EditText) form.findViewById(R.id.name)).setText("Анна Петрова");
        click(form.findViewById(R.id.add));
        // Saving the edit changes the name and keeps both phones as "111|222".
        assertEquals(1, count("_id = " + anna + " and name = 'Анна Петрова' and phone = '111|222'"));
        // Saving brings the slot back to the details fragment.
        assertTrue(details(start) instanceof PersonInfoFragment);

        click(details(start).getView().findViewById(R.id.deleteImage));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("_id = " + anna));
        // After the delete, the slot falls back to the search fragment.
        assertTrue(details(start) instanceof FindFragment);
    }
}
