/*
 * Static string helpers shared by the screens and the DB layer. They split and display "|"-joined
 * phone lists, normalise the separators in typed site or email lists to single spaces before
 * storage, and turn those space-separated lists back into clickable link text. They also
 * capitalise a first letter and report whether external storage is writable.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

public class MyParser {
    public static final String LOG_TAG = "myLogs";

    /**
     * Null or empty input gives "". For example, "anna" becomes "Anna".
     */
    public static String firstUpperCase(String str) {
        if (str == null || str.isEmpty()) return "";
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Returns null, not an empty array, for null or empty input. "[|]" is a character class
     * because a bare "|" is regex alternation.
     */
    static String[] getArrayPhones(String allPhones) {
        String[] arrayPhones = null;
        if (allPhones != null && !allPhones.equals("")) {
            arrayPhones = allPhones.split("[|]");
        }
        return arrayPhones;
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount counts as not present.
     */
    static boolean isExternalStoragePresent() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Можно читать и записывать
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Можно только читать
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            Log.d(LOG_TAG, "SD card not present");
        }
        return !(!mExternalStorageAvailable || !mExternalStorageWriteable);
    }

    /**
     * Turns "111|222|333" into "111\n222\n333", with no newline after the last number. Null or
     * empty input gives "".
     */
    public static String getCommonPhoneString(String allPhones) {
        StringBuilder pP = new StringBuilder();
        if (allPhones != null && !allPhones.equals("")) {
            String[] aPhones1 = allPhones.split("[|]");
            if (aPhones1.length > 0) {
                if (aPhones1.length == 1) {
                    pP.append(aPhones1[0]);
                } else {
                    pP.append(aPhones1[0]);
                    pP.append("\n");
                    for (int i = 1; i < aPhones1.length; i++) {
                        pP.append(aPhones1[i]);
                        if (aPhones1[i] != aPhones1[aPhones1.length - 1]) {
                            pP.append("\n");
                        }
                    }
                }
            }

        }
        return pP.toString();
    }

    /**
     * str must be non-null. Runs of whitespace, and commas, semicolons, pipes or asterisks with
     * any surrounding spaces, each become one space. For example, "a.com, b.com;c.com" becomes
     * "a.com b.com c.com".
     */
    public static String getTrueStringToWriteToDB(String str) {
        StringBuilder sb = new StringBuilder();

        String[] aaSites = str.split("\\s*,\\s*|\\s*;\\s*|\\s*\\|\\s*|\\s*\\*\\s*|\\s+");
        for (int i = 0; i < aaSites.length; i++) {
            Log.d(LOG_TAG,"aaSites[i]="+aaSites[i]);
            sb.append(aaSites[i]);
            if (i != aaSites.length - 1) sb.append(" ");
        }
        return sb.toString();
    }

    public static Spanned getSpannedStringForInfoTable(String str, int kind) {
        String beginLink;
        if (kind == 1) beginLink = "\"http://";
        else beginLink = "\"mailto:";
        Spanned sSpannedSites = null;
        if (str != null && !str.equals("")) {
            String[] arrSites = str.split("\\s");
            for (int k = 0; k < arrSites.length; k++) {
                try {
                    if (arrSites[k].startsWith("http://")) {
                        Log.d(LOG_TAG, "EQUALS!");
                        arrSites[k] = arrSites[k].substring(7, arrSites[k].length());
                    } else if (arrSites[k].startsWith("https://")) {
                        Log.d(LOG_TAG, "EQUALS! Start1");
                        arrSites[k] = arrSites[k].substring(8, arrSites[k].length());
                    }
                } catch (Exception e1) {

                }
            }

            if (arrSites.length > 0) {
                if (arrSites.length == 1) {
                    sSpannedSites = Html.fromHtml("<a href=" + beginLink + arrSites[0] + "\">" + arrSites[0] + "</a>");
                } else {
                    Log.d(LOG_TAG, "arrSites.length!=1");
                    Spanned strSpannedSite = Html.fromHtml("<a href=" + beginLink + arrSites[0] + "\">" + arrSites[0] + "</a>");
                    Log.d(LOG_TAG, "strSpannedSite=" + strSpannedSite);
                    // TextUtils.concat keeps the link spans produced by Html.fromHtml. Newlines
                    // separate the links, so "a.com b.com" gives two lines.
                    sSpannedSites = (Spanned) TextUtils.concat(strSpannedSite, "\n");

                    for (int i = 1; i < arrSites.length; i++) {
                        sSpannedSites = (Spanned) TextUtils.concat(sSpannedSites, Html.fromHtml("<a href=" + beginLink + arrSites[i] + "\">" + arrSites[i] + "</a>"));
                        Log.d(LOG_TAG, "strSpannedSite(in for)=" + sSpannedSites);
                        if (arrSites[i] != arrSites[arrSites.length - 1]) {
                            sSpannedSites = (Spanned) TextUtils.concat(sSpannedSites, "\n");
                        }
                    }

                }

            }

            Log.d(LOG_TAG, "strSpannedSite=" + sSpannedSites);
        }

        return sSpannedSites;
    }
}
