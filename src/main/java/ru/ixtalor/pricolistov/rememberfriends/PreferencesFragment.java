/*
 * Runs the settings screen: a password switch backed by a single-row SQLite table, a daily
 * reminder time and an auto-SMS time that are scheduled through AlarmManager, an editable SMS text
 * kept in shared preferences, and a plain-text export and import of records in a MDFriend folder
 * on external storage. onCreateView wires every view, then restores the saved SMS text and both
 * saved times. onClickSetTime shows a TimePickerMy under the tag "alarm" or "sms". setTimeString
 * takes a formatted time, an hour, a minute and such a tag, stores the numbers in the shared hours
 * and minutes fields, and calls setTime to save and schedule, or to cancel. The static am and
 * preference fields are filled here and are public, so other classes can read them.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Listens to its own password switch. Wherever the code sets the switch itself, it first detaches
 * this listener and then reattaches it, so the change does not open the password dialogs in
 * onCheckedChanged again.
 */
public class PreferencesFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Its checked state follows the is_pass column; setSwitchPass sets it on each view creation.
     */
    SwitchCompat switchCompat;
    /**
     * Assigned only in onCheckedChanged from the set_password layout; setPassword and
     * onClickSetNewPass read it, so that dialog must have been inflated before either runs.
     */
    EditText etNewPass;
    EditText etNewPassAgain;
    TextView tvTime;
    TextView tvTimeAutoSms;
    /**
     * Holds the most recently shown time picker; each onClickSetTime replaces it.
     */
    DialogFragment df;
    Intent intent;
    /**
     * PendingIntent for the reminder broadcast, built with request code 1; piSms uses request code
     * 2 and a different action and target, so cancelling one alarm leaves the other in place.
     */
    PendingIntent pi;
    PendingIntent piSms;
    /**
     * Static and null until the first onCreateView, which sets it from the activity's
     * ALARM_SERVICE.
     */
    public static AlarmManager am;
    Activity parentActivity;
    /**
     * One field reused for the info, export, password and delete dialogs; only the latest is held.
     */
    AlertDialog dialog;

    /**
     * One day in milliseconds (86,400,000); setUpAlarm adds it to push a time already past into
     * tomorrow, and the pre-KitKat branches use it as the repeat interval.
     */
    public final long PAUSE = AlarmManager.INTERVAL_DAY;
    /**
     * Overwritten by every newInstance call; the per-instance value lives in the arguments and is
     * read by getPosition.
     */
    static int position;
    TimePickerDialog.OnTimeSetListener myCallBack;
    /**
     * -1 in hours and minutes means no time chosen. Both schedules share these two fields, so
     * setTime stores whichever time was set last.
     */
    int hours = -1;
    int minutes = -1;
    /**
     * Writes the reminder's "control", "h" and "m" keys into the "time" preferences; edTimeSms
     * writes the same keys into "timeSms".
     */
    SharedPreferences.Editor edTime;
    SharedPreferences.Editor edTimeSms;
    public static SharedPreferences sPref;
    public static SharedPreferences sPrefSms;
    /**
     * Set as the action on every reminder intent. A PendingIntent is matched by action and target
     * component, so cancelling means rebuilding an intent with this same action.
     */
    public static final String BROADCAST_ACTION = "ru.hanasaka.alarmbroadcast";
    public static final String BROADCAST_ACTION_AUTO_SMS = "ru.hanasaka.autosendsms";
    TableRow trChangeTextSMS;
    SharedPreferences.Editor edTextSMS;
    /**
     * Preferences file "textSMS"; the message is kept under the key "text".
     */
    public static SharedPreferences sPrefTextSMS;
    EditText etChangeSMSText;
    /**
     * File name and version 1 used by the nested DBHelper for the password table.
     */
    static final String DB_NAME = "enterDB";
    static final String LOG_TAG = "myLogs";

    /**
     * Builds myCallBack, a time-set listener that zero-pads the chosen hour and minute, shows them
     * on tvTime only and copies them into the fields.
     */
    public PreferencesFragment() {
        myCallBack = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                Log.d(LOG_TAG, "onTimeSet");
                String strH = "";
                String strM = "";
                // Pads to two digits, so 7 and 5 become "07" and "05" and the label reads "07:05".
                if (hours < 10) {
                    strH = "0" + hours;
                } else {
                    strH += hours;
                }

                if (minutes < 10) {
                    strM = "0" + minutes;
                } else {
                    strM += minutes;
                }

                tvTime.setText(strH + ":" + strM);
                // The parameters hours and minutes shadow the fields, so the qualified form is
                // needed to write the fields.
                PreferencesFragment.this.hours = hours;
                PreferencesFragment.this.minutes = minutes;
            }
        };
    }

    /**
     * Inflates the preferences layout and hooks up every control. The switch listener is attached
     * and setSwitchPass runs before parentActivity is assigned, which is why setSwitchPass uses
     * getActivity() itself. am is set before any click handler can fire.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preferences, container, false);
        switchCompat = (SwitchCompat) view.findViewById(R.id.switch_password);
        switchCompat.setOnCheckedChangeListener(this);
        // Sets the switch from the stored is_pass flag without triggering onCheckedChanged.
        setSwitchPass();
        parentActivity = getActivity();
        am = (AlarmManager) parentActivity.getSystemService(Context.ALARM_SERVICE);

        // Установка будильника------Установка будильника------Установка будильника------Установка будильника------
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvTimeAutoSms = (TextView) view.findViewById(R.id.tvTimeAutoSms);

        // Both time labels share onClickSetTime, which tells them apart by view id.
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSetTime(v);
            }
        });

        tvTimeAutoSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSetTime(v);
            }
        });

        trChangeTextSMS = (TableRow) view.findViewById(R.id.trChangeTextSMS);

        ImageView ivInfo = (ImageView) view.findViewById(R.id.ivInfo);
        ImageView ivImportFromBook = (ImageView) view.findViewById(R.id.ivImportFromBook);

        // Replaces the details pane with ImportFragment and the header pane with
        // HeaderFragment.getInstance(4), in two separate transactions.
        ivImportFromBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick import from book!");
                Fragment detailsFrag = new ImportFragment();
                getFragmentManager().beginTransaction().replace(R.id.detailsContent, detailsFrag).commit();

                Fragment headerFragment = HeaderFragment.getInstance(4);
                getFragmentManager().beginTransaction().replace(R.id.header, headerFragment).commit();
            }
        });

        // При нажатии на "Info"
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent because the dialog supplies the container.
                View promptView = parentActivity.getLayoutInflater().inflate(R.layout.info, null);
                dialog = new AlertDialog.Builder(parentActivity)
                        .setView(promptView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // The dialog must be shown before getButton returns its buttons, so the colour is
                // set afterwards.
                dialog.show();
                TextView tvInfo = (TextView) promptView.findViewById(R.id.txtInfo);
                // Makes the links in the info text respond to taps.
                tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(Color.parseColor("#A05BBB"));
            }
        });

        // При нажатии на "Import"
        ImageView ivImport = (ImageView) view.findViewById(R.id.ivImport);
        // Lists the files in MDFriend by name, preselects the first one, and on OK imports the
        // chosen file line by line into the records through addRec.
        ivImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick import");
                View promptView = parentActivity.getLayoutInflater().inflate(R.layout.single_list, null);
                final ListView lvPhones = (ListView) promptView.findViewById(R.id.lvPhones);
                lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                File fileList = new File(Environment.getExternalStorageDirectory().toString() + "/MDFriend");
                File files[] = fileList.listFiles();
                // listFiles() returns null when the directory does not exist
                int length = files == null ? 0 : files.length;
                String textArr[] = new String[length];
                for (int i = 0; i < length; i++) {
                    // Keeps only the part after the last slash, so "/sdcard/MDFriend/dump.txt"
                    // shows as "dump.txt".
                    String temp = fileList.listFiles()[i].toString();
                    int idx = temp.lastIndexOf("/") + 1;
                    temp = temp.substring(idx);
                    textArr[i] = temp;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.list_phone_item, textArr);

                lvPhones.setAdapter(adapter);
                // Checking item 0 means OK has a selection without the user tapping one, as long
                // as the folder holds any file.
                lvPhones.setItemChecked(0, true);

                final AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                        .setNegativeButton(R.string.btnCancel, null)
                        .setView(promptView)
                        .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface _dialog, int which) {
                                Log.d(LOG_TAG, "onClickBtnOk! pos=" + lvPhones.getCheckedItemPosition());
                                // The folder is looked up again when OK is pressed, because it may
                                // have been removed while the dialog was open.
                                File fileList =
                                        new File(Environment.getExternalStorageDirectory().toString() + "/MDFriend");
                                if (!fileList.exists()) {
                                    //File wasn't found
                                    Toast.makeText(parentActivity, "error finding directory MDFriend", Toast.LENGTH_SHORT).show();
                                } else {
                                    String row;
                                    ArrayList<String> arrList = new ArrayList<>();
                                    // Resolves the checked list entry to a file inside MDFriend.
                                    File importFromFile = new File(fileList.toString(), lvPhones.getItemAtPosition(lvPhones.getCheckedItemPosition()).toString());
                                    try {
                                        BufferedReader fReader = new BufferedReader(new FileReader(importFromFile));
                                        // Collects lines while the reader reports more input. A
                                        // read error is only logged, and the lines gathered before
                                        // it are still imported below.
                                        while (fReader.ready()) {
                                            row = fReader.readLine();
                                            arrList.add(row);
                                        }
                                        fReader.close();
                                    } catch (Exception e) {
                                        Log.d(LOG_TAG, "ERROR in reading from file " + e.getClass().getSimpleName());
                                    }
                                    // Opened once for the whole import and closed after the loop.
                                    DB myDataBase = new DB(parentActivity);
                                    myDataBase.open();
                                    int added = 0;
                                    for (String strRow : arrList) {
                                        ContentValues contentValues = new ContentValues();
                                        String[] arrRow;
                                        // "|" is regex alternation, so the separator is quoted.
                                        // For example, "3||Ann||*||..." splits into "3", "Ann",
                                        // "*" and so on.
                                        arrRow = strRow.split(Pattern.quote("||"));
                                        // Checks that the first field (the exported id) is
                                        // numeric; a non-numeric line is no dump row and is
                                        // skipped. The id itself is not stored, so the database
                                        // assigns a new one.
                                        try {
                                            Integer.parseInt(arrRow[0]);
                                        } catch (NumberFormatException e) {
                                            continue;
                                        }
                                        for (int i = 0; i < arrRow.length; i++) {
                                            // "*" is the export's marker for an empty value and is
                                            // turned back into an empty string here.
                                            if (arrRow[i].equals("*")) {
                                                arrRow[i] = "";
                                            }
                                            Log.d(LOG_TAG, "arrRow[" + i + "]" + arrRow[i]);
                                        }
                                        // A row is stored and counted only when isSameRow returns
                                        // false. Fields 1 to 10 map to the named columns, so each
                                        // imported line needs at least eleven fields.
                                        if (!myDataBase.isSameRow(arrRow)) {
                                            contentValues.put("name", arrRow[1]);
                                            contentValues.put("birthday", arrRow[2]);
                                            contentValues.put("phone", arrRow[3]);
                                            contentValues.put("address", arrRow[4]);
                                            contentValues.put("email", arrRow[5]);
                                            contentValues.put("image", arrRow[6]);
                                            contentValues.put("autosendsms", arrRow[7]);
                                            contentValues.put("site", arrRow[8]);
                                            contentValues.put("notes", arrRow[9]);
                                            contentValues.put("target_phone", arrRow[10]);
                                            myDataBase.addRec(contentValues);
                                            added++;
                                        }
                                    }
                                    myDataBase.close();
                                    // Only refreshes the main list when a row was added; the cast
                                    // requires the host activity to be a Start.
                                    if (added > 0) {
                                        // Обновляем данные в главном фрагмнете, чтобы новый контакт появился в списке
                                        ((Start) getActivity()).updateOnlyMainMenu();
                                    }
                                    // Reports how many lines were added, not how many were read;
                                    // skipped and matching rows do not count.
                                    Toast.makeText(parentActivity, "Импортировано строк " + added, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).create();

                dialog.show();
                Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnCancel.setTextColor(Color.parseColor("#A05BBB"));
                btnOk.setTextColor(Color.parseColor("#A05BBB"));
            }
        });



        // Экспортировать данные по нажатии на "Export"
        ImageView ivExport = (ImageView) view.findViewById(R.id.ivExport);
        ivExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation, then writes each row of getAllData to a new dump file in
                // MDFriend.
                dialog = new AlertDialog.Builder(parentActivity)
                        .setTitle(Html.fromHtml("<font color='#a559bd'>" + getResources().getString
                                (R.string.exportDialogTitle) + "</font>"))
                        .setMessage(R.string.exportDialogMessage)
                        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(LOG_TAG, "in onClickExport");
                                // When MyParser.isExternalStoragePresent() returns false, nothing
                                // is written and the dialog just closes.
                                if (MyParser.isExternalStoragePresent()) {
                                    final File path =
                                            new File(Environment.getExternalStorageDirectory().toString() + "/MDFriend");

                                    // Make the path directory when it doesn't exist; the dump is
                                    // written unless making it fails.
                                    if (!path.exists() && !path.mkdirs()) {
                                        Toast.makeText(parentActivity, "error creating directory", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.d(LOG_TAG, "Тут будет создание файла");
                                        // Names the file with the
                                        // day.month.year_hour.minute.second of the export, so each
                                        // second gives a different name.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");
                                        String currentDateandTime = sdf.format(new Date());
                                        Log.d(LOG_TAG, "dump" + currentDateandTime + ".txt");
                                        final File file = new File(path.toString(), "dump" + currentDateandTime + ".txt");

                                        FileWriter fileWriter;

                                        try {
                                            // Opened in append mode, so two exports in the same
                                            // second add their rows to the same file.
                                            fileWriter = new FileWriter(file, true);
                                            DB myDataBase = new DB(parentActivity);
                                            myDataBase.open();
                                            // проверяем на ноль
                                            // добавляем в файл экспорта
                                            Cursor cursor;
                                            // The cursor's column order is the order of the fields
                                            // in each line, and import reads its positions 1 to 10
                                            // from that order.
                                            cursor = myDataBase.getAllData();
                                            if (cursor != null) {
                                                String[] columnNames = cursor.getColumnNames();
                                                while (cursor.moveToNext()) {
                                                    int length = columnNames.length;
                                                    // Each line is every column followed by "||". For
                                                    // values 3, "Ann" and "" it reads "3||Ann||*||".
                                                    String row = "";
                                                    String temp;
                                                    for (int i = 0; i < length; i++) {
                                                        temp =
                                                                cursor.getString(cursor.getColumnIndex(columnNames[i]));
                                                        // Empty values become "*" because String.split drops
                                                        // trailing empty strings, and without the marker the
                                                        // positions that import relies on would be lost.
                                                        if (temp.equals("")) {
                                                            temp = "*";
                                                        }
                                                        row += temp;
                                                        row += "||";
                                                    }
                                                    fileWriter.append(row + "\n");
                                                }
                                                // Flushes once after all rows are written, before
                                                // the file is closed below.
                                                fileWriter.flush();
                                            }

                                            //закрываем
                                            cursor.close();
                                            myDataBase.close();

                                            fileWriter.close();
                                            // Shown only when every write and close succeeded; an
                                            // IOException shows the failure toast instead.
                                            Toast.makeText(parentActivity, R.string.toastExportSuccessful, Toast.LENGTH_SHORT).show();
                                        } catch (IOException e) {
                                            Toast.makeText(parentActivity, R.string.toastExportUnsuccessful, Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Runs whether or not anything was written.
                                dialog.dismiss();
                            }
                        })
                        .create();

                // Both buttons are coloured after show, since they exist only once the dialog is
                // displayed.
                dialog.show();
                Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                okBtn.setTextColor(Color.parseColor("#A05BBB"));
                cancelBtn.setTextColor(Color.parseColor("#A05BBB"));
            }
        });

        // Loads the SMS text, falling back to the defaultTextSMS string when no "text" key has
        // been saved; onPause writes it back.
        sPrefTextSMS = parentActivity.getSharedPreferences("textSMS", Context.MODE_PRIVATE);
        edTextSMS = sPrefTextSMS.edit();

        etChangeSMSText = (EditText) view.findViewById(R.id.editTextChangeTextSMS);
        String textFromPrefs = sPrefTextSMS.getString("text", getResources().getString(R.string.defaultTextSMS));
        etChangeSMSText.setText(textFromPrefs);

        sPref = parentActivity.getSharedPreferences("time", Context.MODE_PRIVATE);
        edTime = sPref.edit();

        // The saved reminder time is shown only when "control" is true; otherwise the layout's
        // default label stays. Missing h or m keys fall back to 8 and 0, which shows "08:00".
        if (sPref.getBoolean("control", false)) {
            Log.d(LOG_TAG, "control=" + true);
            hours = sPref.getInt("h", 8);
            minutes = sPref.getInt("m", 0);
            String strTimeLabel = setTrueTimeString(sPref.getInt("h", 8), sPref.getInt("m", 0));
            tvTime.setText(strTimeLabel);
        }
        sPrefSms = parentActivity.getSharedPreferences("timeSms", Context.MODE_PRIVATE);
        edTimeSms = sPrefSms.edit();

        // Runs after the reminder block, so when both times are saved, hours and minutes end up
        // holding the SMS time.
        if (sPrefSms.getBoolean("control", false)) {
            Log.d(LOG_TAG, "controlSms=" + true);
            hours = sPrefSms.getInt("h", 8);
            minutes = sPrefSms.getInt("m", 0);
            String strTimeLabel = setTrueTimeString(sPrefSms.getInt("h", 8), sPrefSms.getInt("m", 0));
            tvTimeAutoSms.setText(strTimeLabel);
        }

        return view;
    }

    /**
     * Leaving the screen saves the SMS text that AutoSenderSms sends.
     */
    @Override
    public void onPause() {
        // commit writes synchronously, so the text is on disk before the fragment finishes
        // pausing.
        edTextSMS.putString("text", etChangeSMSText.getText().toString()).commit();
        super.onPause();
    }

    /**
     * When the label does not equal the default text, saves the time and schedules a broadcast;
     * when it does, clears "control" and cancels. On API 19 and above the alarm is a single
     * setExact delivery; below that it is a daily setRepeating one.
     */
    protected void setTime(int flag) { // flag=1 for setAlarm.  flag=2 for setAutoSms
        String defStr = getResources().getString(R.string.defaultTimeAlarm);
        if (flag == 1) {
            // The label, not hours and minutes, decides the branch; setTimeString resets the label
            // to the default text when a cleared time is passed in.
            if (!tvTime.getText().toString().equals(defStr)) {
                edTime.putBoolean("control", true);
                edTime.putInt("h", hours);
                edTime.putInt("m", minutes);
                Log.d(LOG_TAG, "hAlarm=" + hours);
                Log.d(LOG_TAG, "mAlarm=" + minutes);
                edTime.commit();
                // Targets AlarmReceiver explicitly and carries BROADCAST_ACTION, the same pair the
                // cancel branch rebuilds.
                intent = new Intent(parentActivity, AlarmReceiver.class);
                intent.setAction(BROADCAST_ACTION);
                long diff = setUpAlarm(hours, minutes);
                // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for request code 1, so a
                // new time replaces the earlier alarm instead of adding a second one.
                pi = PendingIntent.getBroadcast(parentActivity, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // From KitKat on, setExact schedules a single delivery at now plus diff; the older
                // path repeats every PAUSE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.d(LOG_TAG, "before set Exact. diff=" + diff);
                    am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + diff, pi);
                } else {
                    Log.d(LOG_TAG,
                            "before setRepeating. diff=" + diff + "Build.VERSION.SDK_INT="
                                    + Build.VERSION.SDK_INT);
                    // new GregorianCalendar().getTimeInMillis() is the current time, the same base
                    // as System.currentTimeMillis() above.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, new GregorianCalendar().getTimeInMillis() + diff,
                            PAUSE, pi);
                }
            } else {
                // Clearing "control" means onCreateView will show the default label next time.
                sPref = parentActivity.getSharedPreferences("time", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean("control", false);
                ed.commit();
                Log.d(LOG_TAG, "MainActivity onStopNotif");
                if (am != null) {
                    Log.d(LOG_TAG, "canselling am");
                }
                // Cancels the reminder alarm, whose pi is unset when no time was set since the
                // fragment opened. The following check also cancels the one held in Receiver, when
                // that one is set.
                pi = PendingIntent.getBroadcast(parentActivity, 1, new Intent(parentActivity, AlarmReceiver.class).setAction(BROADCAST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                // A rebuilt PendingIntent with the same request code, target and action matches
                // the scheduled one, so the cancel works even though this fragment instance never
                // scheduled it.
                am.cancel(pi);
                if (Receiver.am != null) {
                    Receiver.am.cancel(Receiver.pi);
                }
                long currentTimeMillis = new GregorianCalendar().getTimeInMillis();
                // On API 19 and above, sends an immediate broadcast to AlarmReceiver with
                // isCanceled set to true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.d(LOG_TAG, "befor sending cancel");
                    intent = new Intent(parentActivity, AlarmReceiver.class);
                    intent.setAction(BROADCAST_ACTION);
                    intent.putExtra("isCanceled", true);
                    pi = PendingIntent.getBroadcast(parentActivity, 1, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // send() delivers the broadcast at once rather than through the alarm
                        // manager.
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else { // case version <19
                    // Below API 19 the intent carries only the action and no target class.
                    intent = new Intent(PreferencesFragment.BROADCAST_ACTION);
                    pi = PendingIntent
                            .getBroadcast(parentActivity, 1, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    // Registers an hourly repeat for the action-only PendingIntent and then
                    // cancels it. After this, no alarm remains for that PendingIntent.
                    am.setRepeating(
                            AlarmManager.RTC_WAKEUP
                                    , currentTimeMillis + AlarmManager.INTERVAL_HOUR
                            , AlarmManager.INTERVAL_HOUR
                            , PreferencesFragment.this.pi);
                    am.cancel(pi);
                }
                // Back to the -1 "no time" state shared by both schedules.
                hours = -1;
                minutes = -1;
            }
        } else if (flag == 2) {
            Log.d(LOG_TAG, "in setTime, branch send sms");
            // The SMS branch compares against the same defaultTimeAlarm string as the reminder
            // branch.
            if (!tvTimeAutoSms.getText().toString().equals(defStr)) {
                edTimeSms.putBoolean("control", true);
                edTimeSms.putInt("h", hours);
                edTimeSms.putInt("m", minutes);
                Log.d(LOG_TAG, "hSms=" + hours);
                Log.d(LOG_TAG, "mSms=" + minutes);
                edTimeSms.commit();
                // Targets AutoSenderSms with BROADCAST_ACTION_AUTO_SMS and request code 2, keeping
                // it apart from the reminder alarm.
                intent = new Intent(parentActivity, AutoSenderSms.class);
                intent.setAction(BROADCAST_ACTION_AUTO_SMS);
                long diff = setUpAlarm(hours, minutes);
                piSms = PendingIntent.getBroadcast(parentActivity, 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.d(LOG_TAG, "before set Exact. diff=" + diff);
                    am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + diff, piSms);
                } else {
                    Log.d(LOG_TAG,
                            "before setRepeating. diff=" + diff + "Build.VERSION.SDK_INT="
                                    + Build.VERSION.SDK_INT);
                    // Cancels any earlier SMS repeat before registering the new one.
                    am.cancel(piSms);
                    am.setRepeating(AlarmManager.RTC_WAKEUP, new GregorianCalendar().getTimeInMillis() + diff,
                            PAUSE, piSms);
                }
            } else {
                // Clears "control" in "timeSms", so the SMS label reverts to its default text on
                // the next view.
                sPrefSms = parentActivity.getSharedPreferences("timeSms", Context.MODE_PRIVATE);
                edTimeSms = sPrefSms.edit();
                edTimeSms.putBoolean("control", false);
                edTimeSms.commit();
                Log.d(LOG_TAG, "PrefFragm onStopSms");
                if (am != null) {
                    Log.d(LOG_TAG, "canselling am with piSms");
                    // Rebuilds the same request code, target and action so the cancel matches the
                    // scheduled SMS alarm.
                    piSms = PendingIntent.getBroadcast(parentActivity, 2, new Intent(parentActivity, AutoSenderSms.class).setAction(BROADCAST_ACTION_AUTO_SMS), PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(piSms);
                }
                if (Receiver.am != null) {
                    Receiver.am.cancel(Receiver.piSms);
                }
                // Resets the shared time to -1 as the reminder branch does.
                hours = -1;
                minutes = -1;
            }
        } else {
            Log.d(LOG_TAG, "Error initializing flag of dialog timePicker");
        }
    }

    /**
     * Opens a new picker each time; the tag it is shown under is what tells the two kinds of time
     * apart.
     */
    public void onClickSetTime(View oView) {
        Log.d(LOG_TAG, "onCLick setTime");
        df = new TimePickerMy();
        // The reminder label opens the picker under the tag "alarm", the auto-SMS label under "sms".
        if (oView.getId() == R.id.tvTime) {
            df.show(getFragmentManager(), "alarm");
        } else if (oView.getId() == R.id.tvTimeAutoSms) {
            df.show(getFragmentManager(), "sms");
        }
    }

    /**
     * A time with h or m equal to -1 resets the matching label to the default text, which sends
     * setTime down its cancel branch. Any type other than "alarm" is treated as SMS. For example,
     * ("07:30", 7, 30, "sms") shows 07:30, stores 7 and 30, and calls setTime(2). flag always ends
     * as 1 or 2.
     */
    public void setTimeString(String timeString, int h, int m, String type) {
        int flag = 0;
        // Both parts must be set; a single -1 counts as clearing the time.
        if ((h != -1) && (m != -1)) {
            if (type.equals("alarm")) {
                tvTime.setText(timeString);
                flag = 1;
            } else {
                tvTimeAutoSms.setText(timeString);
                flag = 2;
            }
            hours = h;
            minutes = m;
        } else {
            if (type.equals("alarm")) {
                // Restoring the default text is what makes setTime treat this as a cancel.
                tvTime.setText(R.string.defaultTimeAlarm);
                flag = 1;
            } else {
                Log.d(LOG_TAG, "before setDefault text");
                tvTimeAutoSms.setText(R.string.defaultTimeAlarm);
                flag = 2;
            }
        }
        // Runs after the label and fields are updated, since setTime reads both.
        setTime(flag);
    }

    // По нажатию на кнопку "Change password"---------По нажатию на кнопку "Change password"
    public void onClickSetNewPass(View oView) {
        // Two empty fields ask whether to delete the password; two equal non-empty fields ask
        // whether to set it; otherwise a mismatch toast is shown. For example, "abc" and "abd"
        // only show the toast.
        Log.d(LOG_TAG, "onCLick setNewPass");
        // Checked first, so two empty fields never reach the equality test, where they would count
        // as equal.
        if (TextUtils.isEmpty(etNewPass.getText().toString()) && TextUtils.isEmpty(etNewPassAgain.getText().toString())) {
            dialog = new AlertDialog.Builder(parentActivity)
                    .setNegativeButton(R.string.no, null)
                    .setTitle(R.string.doYouWantDeletePass)
                    .setMessage(R.string.areYouShure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deletePassword();
                        }
                    })
                    .create();
            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(Color.parseColor("#A05BBB"));
            positiveButton.setTextColor(Color.parseColor("#A05BBB"));
        } else {
            // Only equal entries get a confirmation dialog; the change itself happens in
            // setPassword on Yes.
            if (etNewPass.getText().toString().equals(etNewPassAgain.getText().toString())) {
                dialog = new AlertDialog.Builder(parentActivity)
                        .setNegativeButton(R.string.no, null)
                        .setTitle(R.string.changePassword)
                        .setMessage(R.string.areYouShure)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setPassword();
                            }
                        })
                        .create();
                dialog.show();
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(Color.parseColor("#A05BBB"));
                positiveButton.setTextColor(Color.parseColor("#A05BBB"));
            } else {
                Toast.makeText(parentActivity, R.string.passwordsNotSame, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the result of Crypto.encryptKey for the first field's text in the first row of
     * mytable and sets is_pass to true, inside one transaction. Any exception shows a toast, and
     * the update is rolled back because the transaction is never marked successful.
     */
    private void setPassword() {
        String psw;
        psw = etNewPass.getText().toString();
        // Only the value returned by Crypto.encryptKey is stored, never the typed text.
        String encryptedPass = Crypto.encryptKey(psw);

        DBHelper dbHelper = new DBHelper(parentActivity);
        // подключаемся к БД
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // ContentValues turns true into 1, which is what setSwitchPass parses back.
        ContentValues cv1 = new ContentValues();
        cv1.put("is_pass", true);
        cv1.put("password", encryptedPass);
        db.beginTransaction();
        try {
            // Only the first row is used. When the table has no rows, reading the id from the
            // cursor throws, the catch shows a toast, and nothing is written.
            Cursor cursor = db.query("mytable", null, null, null, null, null, null);
            cursor.moveToFirst();
            // The update is keyed on this row's id, so only that one row changes.
            int idColIndex = cursor.getColumnIndex("id");

            // обновляем по id
            db.update("mytable", cv1, "id=" + cursor.getString(idColIndex), null);
            cursor.close();
            // Marked successful before the fields are cleared, so endTransaction in finally
            // commits the update.
            db.setTransactionSuccessful();
            etNewPass.setText("");
            etNewPassAgain.setText("");
            Toast.makeText(parentActivity, R.string.passwordChanged, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Shows the exception's class and message to the user.
            Toast.makeText(parentActivity, ex.getClass() + " error." + ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.d(LOG_TAG, ex.getClass() + " error. " + ex.getMessage());
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise it rolls back. Either way
            // the helper is closed.
            db.endTransaction();
            // закрываем подключение к БД
            dbHelper.close();
        }
    }

    /**
     * Mirrors setPassword, but writes is_pass false and the text "none" into the first row. Errors
     * are only logged, and no toast is shown.
     */
    private void deletePassword() {
        DBHelper dbHelper = new DBHelper(parentActivity);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv1 = new ContentValues();
        // "none" is written in place of an encrypted value; setSwitchPass looks only at is_pass.
        String password = "none";
        cv1.put("is_pass", false);
        cv1.put("password", password);
        db.beginTransaction();
        try {
            Cursor cursor = db.query("mytable", null, null, null, null, null, null);
            cursor.moveToFirst();
            int idColIndex = cursor.getColumnIndex("id");
            // обновляем по id
            db.update("mytable", cv1, "id=" + cursor.getString(idColIndex), null);
            // The cursor is closed before the transaction is marked successful and committed in
            // finally.
            cursor.close();
            db.setTransactionSuccessful();
            Toast.makeText(parentActivity, R.string.passwordDeleted, Toast.LENGTH_SHORT).show();
            etNewPass.setText("");
            etNewPassAgain.setText("");
        } catch (Exception ex) {
            // On failure the fields keep their text and the transaction rolls back.
            Log.d(LOG_TAG, ex.getClass() + " error. " + ex.getMessage());
        } finally {
            db.endTransaction();
            // закрываем подключение к БД
            dbHelper.close();
        }
    }

    /**
     * Zero-pads the hour and the minute to "HH:MM", so 8 and 0 give "08:00" and 14 and 30 give
     * "14:30".
     */
    private String setTrueTimeString(int h, int m) {
        String strTime = "";
        String h2, m2;
        if (h < 10) {
            h2 = "0" + h;
        } else {
            h2 = h + "";
        }
        if (m < 10) {
            m2 = "0" + m;
        } else {
            m2 = m + "";
        }
        strTime = h2 + ":" + m2;
        return strTime;
    }

    /**
     * Returns the milliseconds from now until the next h:m. It sets today's date to that time,
     * with seconds and milliseconds zeroed, then subtracts the current time.
     */
    private long setUpAlarm(int h, int m) {
        long diff;
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        // Zeroing seconds and milliseconds makes the alarm fire exactly at the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        // For example, at 21:00 with h=8 and m=0, today's 08:00 lies 13 hours back, so diff is
        // -46,800,000.
        diff = date.getTime() - System.currentTimeMillis();
        // Adding one day moves a past time to tomorrow: -46,800,000 + 86,400,000 = 39,600,000 ms,
        // which is 11 hours. A time equal to now stays at 0.
        if (diff < 0) { // значит установленное время уже прошло сегодня
            Log.d(LOG_TAG, "negative diff");
            diff = diff + PAUSE;
        }
        return diff;
    }

    /**
     * Turning the switch on opens a dialog for the new password, and turning it off asks to
     * confirm deletion. Every cancel or invalid path flips the switch back with the listener
     * detached, so the flip does not re-enter this method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Binds etNewPass and etNewPassAgain to the fields of the newly inflated prompt.
        if (isChecked) {
            // устанавливаем пароль
            View promptView = parentActivity.getLayoutInflater().inflate(R.layout.set_password, null);
            etNewPass = (EditText) promptView.findViewById(R.id.newPass);
            etNewPassAgain = (EditText) promptView.findViewById(R.id.newPassAgain);

            // On this path the switch is on while the dialog is open; the handlers below decide
            // whether it stays on.
            dialog = new AlertDialog.Builder(parentActivity)
                    .setNegativeButton(R.string.no, null)
                    .setView(promptView)
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Detaching the listener while unchecking avoids opening the delete
                            // dialog.
                            switchCompat.setOnCheckedChangeListener(null);
                            switchCompat.setChecked(false);
                            switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface _dialog, int which) {
                            // Both fields must be non-empty and equal for setPassword to run; an
                            // empty field or a mismatch shows a toast and turns the switch back
                            // off.
                            if (!TextUtils.isEmpty(etNewPass.getText().toString()) && !TextUtils.isEmpty(etNewPassAgain.getText().toString())) {
                                if (!etNewPass.getText().toString().equals(etNewPassAgain.getText().toString())) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.passwordsNotSame),
                                            Toast.LENGTH_SHORT).show();
                                    _dialog.dismiss();
                                    switchCompat.setOnCheckedChangeListener(null);
                                    switchCompat.setChecked(false);
                                    switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                                } else {
                                    // The switch stays on even if setPassword fails, since
                                    // setPassword only reports its error with a toast.
                                    setPassword();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.passwordCouldNotBeEmpty),
                                        Toast.LENGTH_SHORT).show();
                                _dialog.dismiss();
                                switchCompat.setOnCheckedChangeListener(null);
                                switchCompat.setChecked(false);
                                switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                            }
                            _dialog.dismiss();
                        }
                    })
                    .create();
            // A tap outside does not close this dialog.
            dialog.setCanceledOnTouchOutside(false);
            // The dialog is two thirds of the width returned by TimePickerMy.getOurScreenWidth(),
            // so 1080 gives 720.
            int w = TimePickerMy.getOurScreenWidth();
            dialog.getWindow().setLayout((int) (w / 1.5), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(Color.parseColor("#A05BBB"));
            positiveButton.setTextColor(Color.parseColor("#A05BBB"));
        } else { //если isChecked == false
            // Asks to confirm deletion; cancelling re-checks the switch without re-triggering this
            // method.
            dialog = new AlertDialog.Builder(parentActivity)
                    .setNegativeButton(R.string.no, null)
                    .setTitle(Html.fromHtml("<font color='#a559bd'>" + getResources().getString
                            (R.string.doYouWantDeletePass) + "</font>"))
                    .setMessage(R.string.areYouShure)
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchCompat.setOnCheckedChangeListener(null);
                            switchCompat.setChecked(true);
                            switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface _dialog, int which) {
                            // The switch is already off at this point, so only the stored flag and
                            // password change.
                            deletePassword();
                            _dialog.dismiss();
                        }
                    })
                    .create();

            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(Color.parseColor("#A05BBB"));
            positiveButton.setTextColor(Color.parseColor("#A05BBB"));
        }
    }

    /**
     * Puts pos in the static field and in the arguments. The arguments are kept if the fragment is
     * recreated, and getPosition reads them.
     */
    public static PreferencesFragment newInstance(int pos) {
        position = pos;
        PreferencesFragment preferencesFragment = new PreferencesFragment();
        Bundle args = new Bundle();
        args.putInt("position", pos);
        preferencesFragment.setArguments(args);
        return preferencesFragment;
    }

    /**
     * Returns 0 when no "position" argument was set.
     */
    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    /**
     * Reads the first row of mytable through Start.DBHelper. An empty table or is_pass 0 turns the
     * switch off, and any other value turns it on. Any exception is only logged and leaves the
     * switch unchanged.
     */
    private void setSwitchPass() { // настраиваем switchCompat в зависимости от наличия пароля
        try {
            // Uses Start.DBHelper rather than the nested DBHelper below.
            Start.DBHelper dbHelper = new Start.DBHelper(getActivity());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("mytable", null, null, null, null, null, null);
            // если в таблице нет записей
            if (!cursor.moveToFirst()) {
                // With no row, the switch is forced off.
                Log.d(LOG_TAG, "Записей пароля не найдено!");
                cursor.close();
                dbHelper.close();
                // The listener is detached so that setting the switch from stored data does not
                // open a dialog.
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(false);
                switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
            } else {
                cursor.moveToFirst();
                int isPassColIndex = cursor.getColumnIndex("is_pass");
                dbHelper.close();
                // is_pass is read as text and parsed; 1 means a password is set, 0 means none. A
                // non-numeric value throws and lands in the catch.
                boolean isPass = (Integer.parseInt(cursor.getString(isPassColIndex)) != 0);
                cursor.close();
                if (!isPass) {
                    Log.d(LOG_TAG, "Значение пароля нулевое!");
                    switchCompat.setOnCheckedChangeListener(null);
                    switchCompat.setChecked(false);
                    switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                } else {
                    Log.d(LOG_TAG, "Значение пароля НЕ нулевое!");
                    switchCompat.setOnCheckedChangeListener(null);
                    switchCompat.setChecked(true);
                    switchCompat.setOnCheckedChangeListener(PreferencesFragment.this);
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "some problem inside PreferencesFragment.setSwitchPass() " + ex.getClass() + " = " + ex.getMessage());
        }
    }

    /******************** вложенный класс DBHelper ********************/
    class DBHelper extends SQLiteOpenHelper {

        /**
         * Opens DB_NAME at version 1.
         */
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, DB_NAME, null, 1);
        }

        /**
         * Creates the table empty. setPassword and deletePassword only update an existing first
         * row and never insert one.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The columns are an autoincrement id, an is_pass flag and the stored password text.
            Log.d(LOG_TAG, "--- onCreate database enter---");
            // создаем таблицу с полями
            db.execSQL("create table mytable (" +
                    "id integer primary key autoincrement," +
                    "is_pass boolean," +
                    "password text" +
                    ");");
        }

        /**
         * Does nothing on a version change, so an existing table is left as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
