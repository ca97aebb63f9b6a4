/*
 * Checks the today's-birthdays item of the main menu and the path from that list to a person's
 * details, once on the phone layout and once on the tablet layout. Birthdays are built from
 * today(), so the tests pass on any date.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest extends AppTest {

    @Test
    public void menuShowsTodaysItemOnlyForAFlaggedBirthdayToday() {
        registered(null);
        // A date that is surely not today: 01.01, or 02.01 when today is 01.01. Анна is flagged
        // but not due, Борис is due but unflagged, so the item stays hidden.
        person("Анна", today().equals("01.01") ? "02.01" : "01.01", "", true, false, "");
        person("Борис", today(), "", false, false, "");
        Start start = start(Start.class, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.GONE, start.findViewById(R.id.ll4).getVisibility());

        // Вера is due (the year is ignored) and flagged. The menu is started again because the
        // visibility is set at start.
        person("Вера", today() + ".1985", "", true, false, "");
        start = start(Start.class, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.ll4).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.topLine).getVisibility());
    }

    @Test
    public void phoneBirthdayListOpensTheDetails() {
        long id = person("Вера", today(), "", true, false, "");
        Start start = mainMenu();
        tap(start.findViewById(R.id.ll4));
        // The phone menu starts BirthBoys for a result; the test starts it from that same intent.
        Intent toList = shadowOf(start).getNextStartedActivityForResult().intent;
        BirthBoys list = start(BirthBoys.class, toList).get();
        ListView lv = list.findViewById(R.id.lvBirthday);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        Intent toDetails = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowPersonInfo.class.getName(), toDetails.getComponent().getClassName());
        assertEquals(id, toDetails.getIntExtra("_id", -1));
    }

    /**
     * The sw600dp-land qualifier selects the two-pane tablet layout.
     */
    @Config(qualifiers = "sw600dp-land")
    @Test
    public void tabletBirthdayListOpensTheDetails() {
        person("Вера", today(), "", true, false, "");
        Start start = mainMenu();
        assertTrue(details(start) instanceof BirthdayFragment);
        // Switching to ll1 and back must leave exactly one view in each container, not views
        // stacked on one another.
        tap(start.findViewById(R.id.ll1));
        tap(start.findViewById(R.id.ll4));
        ViewGroup pane = start.findViewById(R.id.detailsContent);
        ViewGroup header = start.findViewById(R.id.header);
        assertEquals(1, pane.getChildCount());
        assertEquals(1, header.getChildCount());
        assertEquals(details(start).getView(), pane.getChildAt(0));
        assertEquals(start.getFragmentManager().findFragmentById(R.id.header).getView(), header.getChildAt(0));
        ListView lv = details(start).getView().findViewById(R.id.lvBirthday);
        shadowOf(lv).performItemClick(0);
        idle();
        assertTrue(details(start) instanceof PersonInfoFragment);
        assertEquals("Вера", ((android.widget.TextView) details(start).getView().findViewById(R.id.valNameSurnPatr)).getText().toString());
    }
}
