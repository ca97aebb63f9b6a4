/*
 * Imports contacts from a contacts provider set up in Robolectric and checks the rows that land in
 * DB, on the phone screen and in the tablet pane. Each test runs three rounds against the same
 * contacts. Round 0 leaves Борис out; rounds 1 and 2 select both, and the total must stay at two
 * rows, so a repeated import adds no duplicates.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ContactsImportTest extends AppTest {

    @Before
    public void contacts() {
        // Registers the provider under the contacts authority so the app's queries resolve to it.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        long anna = contact("Анна");
        // A birthday without a year, "--03-15", is expected as '15.03'; one with a year,
        // "1990-03-16", as '16.03.1990'.
        data(anna, Event.CONTENT_ITEM_TYPE, "--03-15", String.valueOf(Event.TYPE_BIRTHDAY));
        // Two phones are expected joined as '111|222' and two emails joined by a space.
        data(anna, Phone.CONTENT_ITEM_TYPE, "111", null);
        data(anna, Phone.CONTENT_ITEM_TYPE, "222", null);
        data(anna, Email.CONTENT_ITEM_TYPE, "a@mail.ru", null);
        data(anna, Email.CONTENT_ITEM_TYPE, "b@mail.ru", null);
        long boris = contact("Борис");
        data(boris, Event.CONTENT_ITEM_TYPE, "1990-03-16", String.valueOf(Event.TYPE_BIRTHDAY));
        data(boris, StructuredPostal.CONTENT_ITEM_TYPE, "Москва", null);
        data(boris, Website.CONTENT_ITEM_TYPE, "boris.ru", null);
        data(boris, Note.CONTENT_ITEM_TYPE, "друг", null);
    }

    static long contact(String name) {
        ContentValues cv = new ContentValues();
        cv.put(Contacts.DISPLAY_NAME, name);
        return ContentUris.parseId(app().getContentResolver().insert(Contacts.CONTENT_URI, cv));
    }

    static void data(long contactId, String mimetype, String data1, String data2) {
        ContentValues cv = new ContentValues();
        cv.put(Data.CONTACT_ID, contactId);
        cv.put(Data.MIMETYPE, mimetype);
        cv.put(Data.DATA1, data1);
        cv.put(Data.DATA2, data2);
        ContentResolver resolver = app().getContentResolver();
        resolver.insert(Data.CONTENT_URI, cv);
    }

    private void assertImported() {
        assertEquals(2, count("1"));
        // Imported rows are expected with the alarm flag on and auto-SMS off.
        assertEquals(1, count("name = 'Анна' and birthday = '15.03' and phone = '111|222'"
                + " and email = 'a@mail.ru b@mail.ru' and image = 1 and autosendsms = 0"));
        assertEquals(1, count("name = 'Борис' and birthday = '16.03.1990' and phone = ''"
                + " and address = 'Москва' and site = 'boris.ru' and notes = 'друг'"));
    }

    /** The first round unchecks Борис after select-all: only Анна comes in. */
    private void assertRound(int round) {
        if (round == 0) {
            assertEquals(1, count("name = 'Анна'"));
            assertEquals(0, count("name = 'Борис'"));
        } else {
            assertImported();
        }
    }

    @Test
    public void phoneImportsAllSelectedContactsOnce() {
        for (int round = 0; round < 3; round++) {
            ImportFromPhonebook screen = start(ImportFromPhonebook.class, new Intent()).get();
            ((CheckBox) screen.findViewById(R.id.chbSelectAll)).setChecked(true);
            ListView contacts = screen.findViewById(R.id.lvImportFromContacts);
            // Position 1 is the entry that round 0 expects to be Борис; it is unchecked only in
            // that round.
            contacts.setItemChecked(1, round > 0);
            click(screen.findViewById(R.id.ivDoneImport));
            // Finishing the import on the phone opens the Preferences screen.
            assertEquals(Preferences.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertRound(round);
        }
    }

    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletImportsAllSelectedContactsOnce() {
        Start start = mainMenu();
        for (int round = 0; round < 3; round++) {
            // ll3 opens the settings pane, whose import icon puts ImportFragment in the details
            // pane; select-all and done are in the header.
            tap(start.findViewById(R.id.ll3));
            click(details(start).getView().findViewById(R.id.ivImportFromBook));
            idle();
            assertTrue(details(start) instanceof ImportFragment);
            View header = start.getFragmentManager().findFragmentById(R.id.header).getView();
            ((CheckBox) header.findViewById(R.id.chbSelectAll)).setChecked(true);
            ListView contacts = ((ImportFragment) details(start)).getListView();
            contacts.setItemChecked(1, round > 0);
            click(header.findViewById(R.id.ivDoneImport));
            // On the tablet, finishing returns the pane to PreferencesFragment.
            assertTrue(details(start) instanceof PreferencesFragment);
            assertRound(round);
        }
    }
}
