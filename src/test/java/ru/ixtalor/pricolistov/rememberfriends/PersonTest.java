/*
 * Covers the add/edit person form, both as the InputEditPerson activity on a phone and as
 * InputEditPersonFragment inside Start on a tablet. fillForm runs the form from end to end: an
 * empty name is refused, the date comes from the "dlf" picker dialog, extra phone rows grow as
 * phones are typed, the auto-SMS row appears once there are two phones, and saving asks which
 * phone gets the SMS. The saved row is checked in the table, along with a widget update broadcast.
 * The phone test then reopens the row by id to edit it. The date-picker test drives NumberPickers
 * through scroll to check that the day is clamped when the month changes.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PersonTest extends AppTest {

    /** Fills the add form in: today's date from the picker, two phones, auto-SMS to the second. */
    static void fillForm(Activity host, View form) {
        // Saving with an empty name shows a toast and stores nothing; count("1") counts every row.
        click(form.findViewById(R.id.add));
        assertEquals(app().getString(R.string.nameFieldMustBeFullNecessarily), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("1"));

        ((EditText) form.findViewById(R.id.name)).setText("анна");
        click(form.findViewById(R.id.birthDate));
        DialogFragment picker = (DialogFragment) host.getFragmentManager().findFragmentByTag("dlf");
        // Set without moving the pickers gives today's date in the same form as today().
        click(picker.getDialog().findViewById(R.id.btnSetDate));
        assertEquals(today(), ((EditText) form.findViewById(R.id.birthDate)).getText().toString());

        ((EditText) form.findViewById(R.id.phone)).setText("111");
        // Typing a phone adds an empty extra phone row to llAddTel; idling lets that happen before
        // the rows are counted.
        idle();
        LinearLayout extra = form.findViewById(R.id.llAddTel);
        assertEquals(1, extra.getChildCount());
        ((EditText) ((TableRow) extra.getChildAt(0)).getChildAt(1)).setText("222");
        idle();
        assertEquals(2, extra.getChildCount());
        // With two phones, the auto-SMS row is shown.
        assertEquals(View.VISIBLE, form.findViewById(R.id.trWithChbAutoSendSms).getVisibility());
        ((CheckBox) form.findViewById(R.id.chBAutoSendSms)).setChecked(true);
        shadowOf(host).setCurrentFocus(form.findViewById(R.id.name));
        click(form.findViewById(R.id.add));
        ((ListView) dialog().findViewById(R.id.lvPhones)).setItemChecked(1, true);
        press(DialogInterface.BUTTON_POSITIVE);
        // image = 1 is stored even though no alarm box was touched on the form.
        assertEquals(1, count("name = 'Анна' and birthday = '" + today() + "' and phone = '111|222'"
                + " and target_phone = '222' and autosendsms = 1 and image = 1"));
        // Saving also broadcasts a widget update intent to the app.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "ru.hanasaka.updateWidget".equals(i.getAction())));
    }

    @Test
    public void phoneAddsThenEditsAPerson() {
        InputEditPerson add = start(InputEditPerson.class, new Intent()).get();
        fillForm(add, add.getWindow().getDecorView());

        // The table held no rows before fillForm, so the one row it added has id 1.
        Intent edit = new Intent().putExtra("_id", 1);
        InputEditPerson editor = start(InputEditPerson.class, edit).get();
        assertEquals("Анна", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        // When editing, the second stored phone is shown in the first extra phone row.
        assertEquals("222", ((EditText) ((TableRow) ((LinearLayout) editor.findViewById(R.id.llAddTel)).getChildAt(0)).getChildAt(1)).getText().toString());
        ((EditText) editor.findViewById(R.id.name)).setText("Анна Петрова");
        click(editor.findViewById(R.id.add));
        // The SMS phone chooser appears again. With nothing checked, OK sets target_phone to
        // "111", the first phone.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, count("name = 'Анна Петрова' and phone = '111|222' and target_phone = '111'"));
    }

    /** Scrolls a picker as a finger does, telling its listener. */
    static void scroll(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify the listener. Calling the private setValueInternal
        // with true notifies it, as a finger scroll does.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void datePickerLowersTheDayWithTheMonth() {
        InputEditPerson add = start(InputEditPerson.class, new Intent()).get();
        click(add.findViewById(R.id.birthDate));
        Dialog picker = ((DialogFragment) add.getFragmentManager().findFragmentByTag("dlf")).getDialog();
        // Month values start at 0, so this is January. Day 31 is valid there; month 3 is April,
        // which has 30 days, so the day drops to 30 and the field reads "30.04".
        scroll(picker.findViewById(R.id.month), 0);
        scroll(picker.findViewById(R.id.day), 31);
        scroll(picker.findViewById(R.id.month), 3);
        click(picker.findViewById(R.id.btnSetDate));
        assertEquals("30.04", ((EditText) add.findViewById(R.id.birthDate)).getText().toString());
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletAddsAPerson() {
        Start start = mainMenu();
        // On a tablet, the menu opens with the add form already in the details slot.
        assertTrue(details(start) instanceof InputEditPersonFragment);
        fillForm(start, details(start).getView());
    }
}
