/*
 * Reads one device contact, chosen by its position in the Contacts provider, into string fields,
 * and flags whether the local DB already holds an identical row. The constructor does all the
 * reading. readContacts takes the name and id from the contacts cursor, then runs separate Data
 * queries for the birthday, postal addresses, phones, emails, websites and the first note, and
 * finally asks DB.isSameRow. getContentValues then packs the fields under the table's column
 * names, or returns null for a duplicate. Phones are joined with "|", while addresses, emails and
 * sites are joined with spaces.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyContentResolver {
    public static final String LOG_TAG = "myLogs";
    private Context ctx;
    private ContentValues cv;
    /**
     * Every field starts empty and readContacts appends to it with +=, so reading must happen once
     * per instance, which the constructor ensures.
     */
    private String name = "", allPhones = "", allMails = "", allSites = "",address = "", birthday = "", notes = "";

    /**
     * Assigned only when the contacts cursor has rows. Otherwise it stays false and
     * getContentValues returns values that are all empty strings.
     */
    private boolean isSameRowInDataBase;

    /**
     * pos indexes the unfiltered, unsorted Contacts query and should be within 0..count-1. All
     * provider and DB I/O runs inside this constructor.
     */
    public MyContentResolver(Context context, int pos) {
        this.ctx = context;
        readContacts(pos);

    }

    /**
     * Builds a new ContentValues on each call with fixed defaults: autosendsms false, image true
     * and target_phone empty. The caller gets null instead when readContacts found the same row
     * already stored.
     */
    public ContentValues getContentValues() {
        cv = new ContentValues();
        cv.put("name", this.name);
        cv.put("phone", this.allPhones);
        cv.put("address", this.address);
        cv.put("birthday", this.birthday);
        cv.put("email", this.allMails);
        cv.put("autosendsms", false);
        cv.put("site", allSites);
        cv.put("notes", notes);
        cv.put("image", true);
        cv.put("target_phone", "");
        if (!isSameRowInDataBase) {
            return cv;
        } else return null;
    }

    private void readContacts(int pos) {
        ContentResolver contacts = ctx.getContentResolver();
        Cursor curContacts = contacts.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                null, null);

        // With no contacts at all nothing is read, so the fields stay empty and no duplicate check
        // is made.
        if (curContacts.getCount() > 0) {

            Log.d(LOG_TAG, "curCount=" + curContacts.getCount());
            curContacts.moveToPosition(pos);

            name = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts._ID));
            Log.d(LOG_TAG, "name : " + name + ", ID : " + contactId);

            //ЧИТАЕМ ДЕНЬ РОЖДЕНИЯ

            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.Data.MIMETYPE
            };
            // Matches only birthday-type events of this contact. The id is concatenated straight
            // into the selection rather than bound as an argument.
            String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.Data.CONTACT_ID + " = " + contactId;
            Cursor curBirth = contacts.query(ContactsContract.Data.CONTENT_URI, projection, where, null,
                    ContactsContract.Data.DISPLAY_NAME);
            if (curBirth.getCount() > 0) {
                // Only the first matching birthday row is used.
                curBirth.moveToNext();
                birthday = curBirth.getString(curBirth.getColumnIndex(projection[0]));
                try {
                    // If parsing fails, birthday keeps the raw provider string.
                    birthday = formatBirthday(birthday);
                } catch (ParseException pe) {
                    Log.d(LOG_TAG,"Exception! birthday="+birthday);
                }
            }
            curBirth.close();


            //ЧИТАЕМ АДРЕС

            Cursor curAddress = ctx.getContentResolver().query(

                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);
            while (curAddress.moveToNext()) {
                this.address += curAddress.getString(curAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                // A space goes only between entries, so addresses "A" and "B" become "A B" with no
                // trailing space.
                if (!curAddress.isLast()) {
                    this.address += " ";
                }
                Log.d(LOG_TAG, "address=" + address);
            }
            curAddress.close();

            //ЧИТАЕМ ТЕЛЕФОН
            Log.d(LOG_TAG, "point=");
            // HAS_PHONE_NUMBER comes back as a string and is parsed, so the phone query is skipped
            // when the flag is 0.
            if (Integer.parseInt(curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                Cursor phones = contacts.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                while (phones.moveToNext()) {
                    this.allPhones += phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!phones.isLast()) {
                        // Builds a value such as "111|222", which MyParser.getArrayPhones and
                        // getCommonPhoneString split on "|".
                        this.allPhones += "|";
                    }
                    Log.d(LOG_TAG, "phone" + allPhones);
                }
                phones.close();
            }
            //ЧИТАЕМ EMAIL
            Cursor emails = contacts.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);

            while (emails.moveToNext()) {
                this.allMails += emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if (!emails.isLast()) {
                    this.allMails += " ";
                }
                Log.d(LOG_TAG, "Email " + allMails);
            }
            emails.close();
            //ЧИТАЕМ САЙТ

            Cursor curSite = ctx.getContentResolver().query(

                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Website.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
            Log.d(LOG_TAG, "before getting site cursor MyContent Resolver");
            while (curSite.moveToNext()) {
                this.allSites += curSite.getString(curSite.getColumnIndex(ContactsContract.
                        CommonDataKinds.Website.URL));
                if (!curSite.isLast()) {
                    this.allSites += " ";
                }
                Log.d(LOG_TAG, "sites=" + allSites);
            }
            curSite.close();
            //ЧИТАЕМ ЗАМЕТКУ
            Cursor curNote = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Note.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);

            // Only the first note row is read, even if the contact has several.
            if (curNote.moveToFirst()) {
                this.notes += curNote.getString(curNote.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                Log.d(LOG_TAG, "Note " + notes);
            }
            curNote.close();

            DB db = new DB(ctx);
            db.open();
            // The comparison uses the formatted birthday and the joined strings, so stored rows
            // must use the same formats to be recognised as equal.
            isSameRowInDataBase = db.isSameRow(name, birthday, allPhones, address, allMails, allSites, notes);
            db.close();
        }
        curContacts.close();
    }

    // Converts a contact event date ("--MM-dd" or "yyyy-MM-dd") to "dd.MM" or "dd.MM.yyyy"
    private String formatBirthday(String birthday) throws ParseException {
        // A null or empty input yields null, so the birthday field can end up null rather than "".
        if (birthday == null || birthday.isEmpty()) return null;
        SimpleDateFormat ddMMFormat = new SimpleDateFormat("dd.MM");
        SimpleDateFormat ddMMyyyyFormat = new SimpleDateFormat("dd.MM.yyyy");

        SimpleDateFormat MMddFormat = new SimpleDateFormat("--MM-dd");
        SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Length picks the pattern. Seven characters, such as "--03-15", give "15.03". Ten
        // characters, such as "2001-03-15", give "15.03.2001". Any other length yields null.
        switch (birthday.length()) {
            case 7: {
                //short date
                Date birthdayDate = MMddFormat.parse(birthday);
                birthday = ddMMFormat.format(birthdayDate); //convert
                break;
            }
            case 10: {
                //full date
                Date birthdayDate = yyyyMMddFormat.parse(birthday);
                birthday = ddMMyyyyFormat.format(birthdayDate); //convert
                break;
            }
            default: {
                birthday = null;
                break;
            }
        }
        return birthday;
    }
}
