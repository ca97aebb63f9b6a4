/*
 * Checks helpers directly, without driving any screen: DatePickerMy's two-digit date parts, the
 * birthday match used to decide today's birthdays, MyParser's splitting and joining of phones and
 * links, DB.isSameRow's duplicate check for dump lines and for contacts, Preferences.setUpAlarm's
 * delay to the next matching time, and Crypto.encryptKey.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void dateFormats() {
        DatePickerMy picker = new DatePickerMy();
        // The month argument starts at 0, so 0 gives "01" and 8 gives "09". The day is not
        // shifted, so 5 gives "05".
        assertEquals("01", picker.setTrueMonth(0));
        assertEquals("09", picker.setTrueMonth(8));
        assertEquals("10", picker.setTrueMonth(9));
        assertEquals("12", picker.setTrueMonth(11));
        assertEquals("05", picker.setTrueDay(5));
        assertEquals("12", picker.setTrueDay(12));
        // A birthday counts as today's when it starts with today's "dd.MM".
        assertTrue(InputEditPersonFragment.checkWithRegExp("05.03.1990", "05.03"));
        assertTrue(InputEditPersonFragment.checkWithRegExp("05.03", "05.03"));
        // "15.03" does not start with "05.03", so it is not today's birthday.
        assertFalse(InputEditPersonFragment.checkWithRegExp("15.03", "05.03"));
    }

    @Test
    public void phonesAndLinksAreJoinedAndSplit() {
        // Both empty and null input give null, not an empty array.
        assertNull(MyParser.getArrayPhones(""));
        assertNull(MyParser.getArrayPhones(null));
        assertArrayEquals(new String[]{"111", "222"}, MyParser.getArrayPhones("111|222"));
        // Phones joined with '|' come out one per line; a single phone or an empty string comes
        // back unchanged.
        assertEquals("111\n222\n333", MyParser.getCommonPhoneString("111|222|333"));
        assertEquals("111", MyParser.getCommonPhoneString("111"));
        assertEquals("", MyParser.getCommonPhoneString(""));
        // Commas, semicolons and runs of spaces between links all become a single space.
        assertEquals("a.ru b.ru c.ru d.ru", MyParser.getTrueStringToWriteToDB("a.ru, b.ru;c.ru  d.ru"));
        assertEquals("Anna", MyParser.firstUpperCase("anna"));
    }

    @Test
    public void duplicatesAreFoundByEveryField() {
        person("Анна", "01.02", "111|222", true, false, "");
        DB db = new DB(app());
        db.open();
        // A dump line: the id, then the columns as text, image as "1".
        assertTrue(db.isSameRow(new String[]{"9", "Анна", "01.02", "111|222", "", "", "1", "0", "", "", ""}));
        assertFalse(db.isSameRow(new String[]{"9", "Анна", "01.02", "111|222", "", "", "0", "0", "", "", ""}));
        assertFalse(db.isSameRow(new String[]{"9", "Анна", "01.03", "111|222", "", "", "1", "0", "", "", ""}));
        // Contacts import compares the contact's own fields only.
        assertTrue(db.isSameRow("Анна", "01.02", "111|222", "", "", "", ""));
        // "111" against the stored "111|222" is no match, since the whole phone string is
        // compared.
        assertFalse(db.isSameRow("Анна", "01.02", "111", "", "", "", ""));
        db.close();
    }

    @Test
    public void alarmIsSetForTheNextSuchTime() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        // Seconds are dropped from the target time, so two minutes ahead gives 60 to 120 s. For
        // example, at 10:00:30 with a target of 10:02 the delay is 90 s.
        long diff = Preferences.setUpAlarm(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        assertTrue(diff > 60 * 1000L && diff <= 120 * 1000L);

        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        // A time already past today is moved to tomorrow. At 10:00:30 with a target of 09:58, the
        // delay is a day minus 150 s.
        diff = Preferences.setUpAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        long day = 24 * 3600 * 1000L;
        assertTrue(diff > day - 180 * 1000L && diff <= day - 120 * 1000L);
    }

    @Test
    public void passwordKeyIsStableAndDistinct() {
        assertEquals(Crypto.encryptKey("abc"), Crypto.encryptKey("abc"));
        // The key is 32 characters long and the same for the same input.
        assertEquals(32, Crypto.encryptKey("abc").length());
        assertNotEquals(Crypto.encryptKey("abc"), Crypto.encryptKey("abd"));
    }
}
