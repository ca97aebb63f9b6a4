/*
 * Lets the user add a new person record or edit an existing one, with a variable number of phone
 * fields. onCreateView binds the form views and builds a Handler that shows or hides the optional
 * rows and adds or removes extra phone rows. Worker threads started from the checkbox listener and
 * the phone TextWatcher post messages to that Handler, so the layout changes happen on the thread
 * that created it. When the static position is 9 and editId is set, onViewCreated loads the record
 * and switches to edit mode. A click goes through onClick, which may first ask which phone gets
 * automatic SMS; writeToBase then updates or inserts the row, joining extra phones to the main one
 * with "|" in a single phone column.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for the add button and the birth-date field, and as its own
 * checked listener for the more-options and auto-send checkboxes; each callback dispatches on the
 * view id.
 */
public class InputEditPersonFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    final static String LOG_TAG = "myLogs";
    EditText name, phone, email, birthDate, notes, site, address;
    Button add;
    Activity parentActivity;
    Intent intent;
    /**
     * Created in onCreateView. It is opened in fillFieldsFromDB for edits or just before an
     * insert, and closed after each save and in onDetach.
     */
    DB db;
    Activity activity;
    TableRow trWithChbAutoSendSms, trEmail, trPhone, trSite, trAddress, trNotes;
    TableRow trow;
    View rootView;
    static int editId = -1;  // id of edit row
    static int fromWhatFrag = 0; // from which fragment came
    /**
     * Set only by fillFieldsFromDB; it makes writeToBase update the row editId instead of
     * inserting a new one.
     */
    boolean isEdited = false;
    /**
     * query and fromWhat are copied from the header fragment when editing and passed back as
     * arguments if a new header has to be created after the update.
     */
    String query = "";
    int fromWhat = 0;
    /**
     * Birth date as loaded from the DB; on save it is compared with the field to set isEditedDate.
     */
    String sBirthInit;
    boolean isEditedDate = false; // was changed birth date?
    CheckBox chBAlarm, chBMoreData, chBAutoSendSms; //chekbox alarm, add more data, auto send SMS
    boolean isAutoSendSmsChecked;  //was chosen on checkbox "auto send SMS"?
    DialogFragment dlf; // date picker
    /**
     * Phone chosen in onClick for automatic SMS, or null when auto send is off, in which case
     * target_phone is stored as an empty string.
     */
    String targetPhoneSms;
    Handler handler;
    /**
     * Set when a newly inserted birthday falls on today; it triggers searchBirthday after the
     * insert and is then reset.
     */
    boolean isAdded = false;
    boolean willEdit; // are phone rows being filled from DB?
    /**
     * Length of the main phone after loading; a non-zero value reveals the auto-send row.
     */
    int countSymbols;
    /**
     * Holds only the extra phone rows. The child at index k carries an EditText tagged k+1, while
     * the main phone field is tagged 0.
     */
    LinearLayout llAddTel;
    ArrayList<TableRow> tableRowArrayList;
    LayoutInflater layoutInflater;
    /**
     * Static like editId and fromWhatFrag, so every instance sees the value from the latest
     * newInstance call; onViewCreated reads this field, not the argument.
     */
    static int position;

    //commands For Handler
    final int STATUS_NONE = 0;
    /**
     * Message codes for handler: hide or show the optional rows, append the row in msg.obj, or
     * remove msg.arg2 rows starting at index msg.arg1.
     */
    final int STATUS_SHOW = 1;
    final int STATUS_ADD_TEL = 2;
    final int STATUS_DEL_TEL = 3;

    /**
     * Records position both in the static field and in the arguments. editId and fromWhatFrag keep
     * whatever values they already had.
     */
    public static InputEditPersonFragment newInstance(int position) {
        InputEditPersonFragment.position = position;
        InputEditPersonFragment fragment = new InputEditPersonFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the form for an existing row: eid becomes editId, and fromWhatPar is later handed to
     * PersonInfoFragment after a successful update.
     */
    public static InputEditPersonFragment newInstance(int position, int eid, int fromWhatPar) {
        fromWhatFrag = fromWhatPar;
        InputEditPersonFragment.position = position;
        InputEditPersonFragment fragment = new InputEditPersonFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        editId = eid;
        return fragment;
    }

    /**
     * Reads the argument copy of position, defaulting to 0 when it is absent.
     */
    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add, container, false);
        parentActivity = getActivity();
        this.layoutInflater = inflater;
        activity = getActivity();
        llAddTel = rootView.findViewById(R.id.llAddTel);
        TextView tvTitleAdd = rootView.findViewById(R.id.tvTitleAdd);
        tvTitleAdd.setVisibility(View.GONE);
        tableRowArrayList = new ArrayList<>();
        chBAlarm = rootView.findViewById(R.id.chBAlarm);
        trWithChbAutoSendSms = rootView.findViewById(R.id.trWithChbAutoSendSms);
        trAddress = rootView.findViewById(R.id.trowAddress);
        trPhone = rootView.findViewById(R.id.trowPhone);
        trEmail = rootView.findViewById(R.id.trowEmail);
        trSite = rootView.findViewById(R.id.trowSite);
        trNotes = rootView.findViewById(R.id.trowNotes);
        chBAutoSendSms = rootView.findViewById(R.id.chBAutoSendSms);
        chBMoreData = rootView.findViewById(R.id.chBMoreOptions);
        add = rootView.findViewById(R.id.add);
        birthDate = rootView.findViewById(R.id.birthDate);
        name = rootView.findViewById(R.id.name);
        phone = rootView.findViewById(R.id.phone);
        // Tag 0 marks the main phone; MyTextWatcher uses the tag as the field's place in the chain
        // of phone fields.
        phone.setTag(0);
        phone.addTextChangedListener(new MyTextWatcher(phone));
        address = rootView.findViewById(R.id.address);
        email = rootView.findViewById(R.id.email);
        site = rootView.findViewById(R.id.site);
        notes = rootView.findViewById(R.id.notes);
        add.setOnClickListener(this);

        birthDate.setOnClickListener(this);
        // Only constructs the helper; the connection is opened separately before reading or
        // inserting.
        db = new DB(activity);
        Log.d(LOG_TAG, "onCreate InputEditPersonFragment");
        // A no-argument Handler binds to the looper of the thread running onCreateView. Messages
        // sent from the worker threads below are therefore handled on that thread, where they may
        // touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Hides the optional rows together with every extra phone row.
                    case STATUS_NONE:
                        trAddress.setVisibility(View.GONE);
                        trEmail.setVisibility(View.GONE);
                        trPhone.setVisibility(View.GONE);
                        trSite.setVisibility(View.GONE);
                        trNotes.setVisibility(View.GONE);
                        if (llAddTel.getChildCount() > 0) {
                            for (int i = 0; i < llAddTel.getChildCount(); i++) {
                                trow = (TableRow) llAddTel.getChildAt(i);
                                trow.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case STATUS_SHOW:
                        trAddress.setVisibility(View.VISIBLE);
                        trEmail.setVisibility(View.VISIBLE);
                        trPhone.setVisibility(View.VISIBLE);
                        trSite.setVisibility(View.VISIBLE);
                        trNotes.setVisibility(View.VISIBLE);
                        if (llAddTel.getChildCount() > 0) {
                            for (int i = 0; i < llAddTel.getChildCount(); i++) {
                                trow = (TableRow) llAddTel.getChildAt(i);
                                trow.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case STATUS_ADD_TEL:
                        Log.d(LOG_TAG, "onTextChanged in telephone edittext!");
                        // msg.obj is a TableRow already built and given its watcher by
                        // MyTextWatcher.
                        llAddTel.addView((View) msg.obj);
                        Log.d(LOG_TAG, "llAddTel.count=" + llAddTel.getChildCount());
                        break;
                    case STATUS_DEL_TEL:
                        Log.d(LOG_TAG, "delete trows!");
                        // Removes arg2 rows from index arg1 onwards; for example, arg1 1 and arg2
                        // 2 on three rows leaves only the first row.
                        llAddTel.removeViews(msg.arg1, msg.arg2);
                        break;

                }
            }
        };

        add.setOnClickListener(this);
        chBMoreData.setOnCheckedChangeListener(this);
        chBAutoSendSms.setOnCheckedChangeListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only position 9 with an id set loads a record; otherwise the form stays empty for a new
        // entry.
        if (position == 9) {
            if (editId != -1) {
                fillFieldsFromDB(editId);
            }
        }
        Log.d(LOG_TAG, "onViewCreated");

    }

    /**
     * Runs for both the add button and the birth-date field, so with auto send on, the phone
     * choice is also offered before the date picker. Phones are gathered only when the main phone
     * is non-empty; extra rows then add their non-blank texts in layout order.
     */
    public void onClick(final View view) {
        final ArrayList<String> phones = new ArrayList<String>();
        Log.d(LOG_TAG, "check Auto Send");
        if (isAutoSendSmsChecked) {
            if (!phone.getText().toString().equals("")) {
                phones.add(phone.getText().toString());
                if (llAddTel.getChildCount() > 0) {
                    for (int i = 0; i < llAddTel.getChildCount(); i++) {
                        TableRow trow = (TableRow) llAddTel.getChildAt(i);
                        EditText etPhoneAdd = (EditText) trow.getChildAt(1);
                        String sPhoneAdd = etPhoneAdd.getText().toString();
                        if (!sPhoneAdd.equals("")) {
                            phones.add(sPhoneAdd);
                        }
                    }
                    for (String s : phones) {
                        Log.d(LOG_TAG, "phone=" + s);
                    }
                }
            }

            // With two or more phones the user picks one from a single-choice list preselected on
            // the first. writeToBase runs only from the OK handler, so Cancel saves nothing. A
            // single phone is used directly.
            if (phones.size() > 1) {
                View viewList = parentActivity.getLayoutInflater().inflate(R.layout.single_list, null);
                final ListView lvPhones = (ListView) viewList.findViewById(R.id.lvPhones);
                lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                ArrayAdapter<String> adapterStrings = new ArrayAdapter<String>(parentActivity,
                        R.layout.list_phone_item, phones);
                lvPhones.setAdapter(adapterStrings);
                lvPhones.setItemChecked(0, true);
                AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                        .setNegativeButton(R.string.btnCancel, null)
                        .setView(viewList)
                        .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(LOG_TAG, "Choosen phone=" + phones.get(lvPhones.getCheckedItemPosition()));
                                targetPhoneSms = phones.get(lvPhones.getCheckedItemPosition());
                                writeToBase(view);
                                dialog.dismiss();
                            }
                        }).create();

                // AlertDialog returns its buttons from getButton only once it has been shown, so
                // show() must come before the color changes.
                dialog.show();

                // change Button colors
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                negativeButton.setTextColor(Color.parseColor("#A05BBB"));
                positiveButton.setTextColor(Color.parseColor("#A05BBB"));
            } else {
                targetPhoneSms = phones.get(0);
                writeToBase(view);
            }

        } else {
            // With auto send off no target is kept, and the record stores an empty target_phone.
            targetPhoneSms = null;
            writeToBase(view);
        }

    }

    private void writeToBase(View view) {
        // Dispatches on the clicked view: the add button saves, and the birth-date field opens the
        // date picker.
        switch (view.getId()) {
            case R.id.add:
                if (isEdited) {
                    // change row in DB
                    ContentValues cv = new ContentValues();
                    // An empty name stops the update; the soft keyboard is hidden and a toast is
                    // shown without touching the DB.
                    if (name.getText().toString().equals("")) {
                        InputMethodManager imm = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusedView = activity.getCurrentFocus();
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        Toast.makeText(activity, R.string.nameFieldMustBeFullNecessarily, Toast.LENGTH_SHORT).show();
                    } else {
                        String nameToWrite = MyParser.firstUpperCase(name.getText().toString());
                        String birth = birthDate.getText().toString();
                        if(!birth.equals(sBirthInit)){ // the birth was chenged?
                            isEditedDate = true;
                        }
                        String sPhone = phone.getText().toString();
                        // Appends the extra phones, each preceded by "|". For main "555" and extra
                        // rows "111" and an empty last row, the column gets "555|111".
                        sPhone += getCommonPhone();
                        String sAddress = address.getText().toString();
                        String sEmail = email.getText().toString();
                        String sSite = site.getText().toString();
                        String sNotes = notes.getText().toString();
                        boolean isChecked = chBAlarm.isChecked();

                        if (targetPhoneSms != null) {
                            cv.put("target_phone", targetPhoneSms);
                        } else {
                            cv.put("target_phone", "");
                        }
                        cv.put("name", nameToWrite);
                        cv.put("birthday", birth);
                        cv.put("phone", sPhone);
                        cv.put("address", sAddress);
                        cv.put("email", sEmail);
                        cv.put("site", sSite);
                        cv.put("notes", sNotes);
                        // The alarm checkbox is stored in the image column as a boolean;
                        // fillFieldsFromDB reads it back as an int, where 0 means unchecked.
                        if (isChecked) {
                            cv.put("image", true);
                        } else {
                            cv.put("image", false);
                        }
                        if (chBAutoSendSms.isChecked()) {
                            cv.put("autosendsms", true);
                        } else {
                            cv.put("autosendsms", false);
                        }
                        // Uses the connection opened in fillFieldsFromDB; this path does not call
                        // open itself.
                        db.update(cv, editId);
                        Log.d(LOG_TAG, "row updated");

                        // we send info for updating widget
                        Intent intent = new Intent("ru.hanasaka.updateWidget");
                        getActivity().sendBroadcast(intent);

                        Toast.makeText(activity, getString(R.string.rowEdited),
                                Toast.LENGTH_SHORT).show();
                        // Closed before the fragment switches below; it is not reopened on this
                        // path.
                        db.close();

                        // update main menu when the birth date was changed
                        if (isEditedDate) {
                            Log.d(LOG_TAG, "Before Start updateOnlyMainMenu in InputEdit");
                            ((Start) getActivity()).updateOnlyMainMenu();
                        }
                        // create fragment detail
                        Log.d(LOG_TAG, "Before PersonInfoFragment creation");
                        // Replaces the form with the detail view of the same row; fromWhatFrag is
                        // passed through unchanged.
                        PersonInfoFragment detail = PersonInfoFragment.getInstance(editId, fromWhatFrag);
                        getFragmentManager().beginTransaction().replace(R.id.detailsContent, detail).commit();
                        //create header fragment if it does not exist
                        HeaderFragment headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
                        // A header already at position 5 is kept as is. Otherwise a new one
                        // receives the fromWhat and query values saved in fillFieldsFromDB.
                        if (headerFragment == null || headerFragment.getPosition() != 5) {
                            Log.d(LOG_TAG, "Before Header creation");
                            headerFragment = HeaderFragment.getInstance(5);
                            Bundle args = new Bundle();
                            args.putInt("fromWhat", fromWhat);
                            args.putString("query", query);
                            headerFragment.setArguments(args);
                            getFragmentManager().beginTransaction().replace(R.id.header, headerFragment).commit();
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "--- Button has name add item ---");
                    ContentValues cv = new ContentValues();
                    // A name is mandatory for inserts too; here only the toast is shown and the
                    // keyboard stays.
                    if (name.getText().toString().equals("")) {
                        Toast.makeText(activity, "Обязательно заполните поля имени!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(LOG_TAG, "--- Name and surname are not empty ---");
                        String nameToWrite = MyParser.firstUpperCase(name.getText().toString());
                        String birth = birthDate.getText().toString();
                        // Today as day and month, for example "14.03"; a birthday "14.03.1990"
                        // starts with it, so checkWithRegExp returns true.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM");
                        Date todayDate = new Date();
                        String currentDate = formatter.format(todayDate);
                        Log.d(LOG_TAG, "today=" + currentDate);
                        if (checkWithRegExp(birth, currentDate)) { // if today is the birthday, search birthdays after insert
                            Log.d(LOG_TAG, "check reg exp=true");
                            isAdded = true;
                        }
                        String sPhone = phone.getText().toString();
                        sPhone += getCommonPhone();
                        String sAddress = address.getText().toString();
                        String sEmail = email.getText().toString();
                        // Email and site pass through MyParser.getTrueStringToWriteToDB only on
                        // insert; the update path stores them as typed.
                        sEmail = MyParser.getTrueStringToWriteToDB(sEmail);
                        String sSite = site.getText().toString();
                        sSite = MyParser.getTrueStringToWriteToDB(sSite);
                        String sNotes = notes.getText().toString();

                        boolean isChecked = chBAlarm.isChecked();

                        // open connection to DB
                        Log.d(LOG_TAG, "--- Before db.open(): ---");

                        // Opened here and closed at the end of this branch.
                        db.open();
                        Log.d(LOG_TAG, "--- Insert in mytable: ---");
                        // add rows

                        if (targetPhoneSms != null) {
                            cv.put("target_phone", targetPhoneSms);
                        } else {
                            cv.put("target_phone", "");
                        }
                        cv.put("name", nameToWrite);
                        cv.put("birthday", birth);
                        cv.put("phone", sPhone);
                        cv.put("address", sAddress);
                        cv.put("email", sEmail);
                        cv.put("site", sSite);
                        cv.put("notes", sNotes);
                        if (isChecked) {
                            cv.put("image", true);
                        } else {
                            cv.put("image", false);
                        }
                        if (chBAutoSendSms.isChecked()) {
                            cv.put("autosendsms", true);
                        } else {
                            cv.put("autosendsms", false);
                        }

                        long rowID = db.addRec(cv);
                        Log.d(LOG_TAG, "row inserted, ID = " + rowID);

                        //очищаем заполненные поля
                        name.setText("");
                        email.setText("");
                        birthDate.setText("");
                        phone.setText("");
                        address.setText("");
                        site.setText("");
                        notes.setText("");
                        name.requestFocus();

                        //обновляем виджет
                        Intent intent = new Intent("ru.hanasaka.updateWidget");
                        getActivity().sendBroadcast(intent);

                        Toast.makeText(activity, R.string.rowInserted,
                                Toast.LENGTH_SHORT).show();

                        //searching birthday of him/her friends
                        if (isAdded) {
                            Log.d(LOG_TAG, "befor sB");
                            ((Start) getActivity()).searchBirthday(true);
                            // Reset, so a later insert triggers the search only if its own date
                            // matches.
                            isAdded = false;
                        }

                        // Hides the soft keyboard using the window token of the currently focused
                        // view.
                        InputMethodManager imm = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusedView = activity.getCurrentFocus();
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        db.close();
                    }
                }
                break;
            case R.id.birthDate:
                Log.d(LOG_TAG, "onCLick birth!");
                // Tapping the birth-date field shows a DatePickerMy dialog tagged "dlf" instead of
                // typing.
                dlf = DatePickerMy.getInstance(true);
                dlf.show(getFragmentManager(), "dlf");
                break;
        }
    }

    /**
     * Returns true when userName begins with content read as a regular expression. Content "14.03"
     * builds "^14.03.*$", which matches "14.03.1990" but not "04.03.1990".
     */
    public static boolean checkWithRegExp(String userName, String content) {
        Log.d(LOG_TAG, "today in check=" + content);
        Log.d(LOG_TAG, "userName in check=" + userName);
        // set search with regular expressions
        Pattern p = Pattern.compile("^" + content + ".*$");
        Matcher m = p.matcher(userName);
        return m.matches();
    }

    private String getCommonPhone(){
        int childCount = llAddTel.getChildCount();
        String commonPhone= "";
        // Leaves out the last extra row. With n rows the result is "|" followed by the first n-1
        // texts joined by "|", and it is empty for zero or one row; rows "111", "222", "" give
        // "|111|222". The last row is the trailing one MyTextWatcher appends after the field being
        // typed in.
        if(childCount>0 && childCount!=1){
            commonPhone+="|";
        }
        for(int i=0; i<childCount-1; i++){
            TableRow tr = (TableRow)llAddTel.getChildAt(i);
            EditText et = (EditText)tr.getChildAt(1);
            String text = et.getText().toString();
            Log.d(LOG_TAG, "text="+text);
            commonPhone+=text;
            // No separator follows the last included text.
            if(i<childCount-2){
                commonPhone+="|";
            }
        }
        return commonPhone;
    }

    /**
     * Needs the rows created by addRowsPhone: arrayPhones[i+1] goes into the row at index i, so n
     * phones fill n-1 rows and leave the last one empty. Checking more options also runs
     * onCheckedChanged, which shows the rows.
     */
    private void fillPhonesFields(String[] arrayPhones) {
        Log.d(LOG_TAG, "childCount in llAddTel=" + llAddTel.getChildCount());
        chBMoreData.setChecked(true);
        if (arrayPhones != null) {
            if (arrayPhones.length > 0) {
                phone.setText(arrayPhones[0]); // first phone in TextEditPhone
                for (int i = 0; i < arrayPhones.length - 1; i++) {
                    Log.d(LOG_TAG, "flag");
                    trow = (TableRow) llAddTel.getChildAt(i);
                    EditText etPhoneAdd = (EditText) trow.getChildAt(1);
                    // Rows other than the last get their watcher here. addRowsPhone already
                    // attached one to the last row, so each row ends up with one watcher.
                    etPhoneAdd.addTextChangedListener(new MyTextWatcher(etPhoneAdd));
                    etPhoneAdd.setText(arrayPhones[i+1]);
                }
            }
        }
        // The watchers were muted while the fields were set; from here on, typing adds or removes
        // rows again.
        willEdit = false;
    }

    /**
     * Builds one hidden row per stored phone, tagged 1 to n and labelled phone 2 to n+1; for
     * ["555","111"], rows tagged 1 and 2 are added. Only the last row gets a watcher here. Setting
     * willEdit stops the watchers from adding or removing rows while fillPhonesFields sets the
     * texts.
     */
    private void addRowsPhone(String[] arrayPhones) {
        if (arrayPhones != null) {
            for (int i = 1; i <= arrayPhones.length; i++) {
                trow = (TableRow) layoutInflater.inflate(R.layout.table_row, null, false);
                trow.setVisibility(View.GONE); // shown when more options are checked
                TextView tvPhone = (TextView) trow.getChildAt(0);
                EditText etPhoneAdd = (EditText) trow.getChildAt(1);
                etPhoneAdd.setTag(i); // set tag
                tvPhone.setText(getString(R.string.phone) + " " + (i + 1));
                llAddTel.addView(trow);
                if (i == arrayPhones.length) {
                    etPhoneAdd.addTextChangedListener(new MyTextWatcher(etPhoneAdd));
                }
            }
        }
        willEdit = true;
    }

    /**
     * Must run after onCreateView, and a fragment must already be in R.id.header, since its title
     * view, fromWhat and savedQuery are read here. The db opened here stays open until the update
     * in writeToBase or until onDetach.
     */
    private void fillFieldsFromDB(int eid) {
        editId = eid;
        isEdited = true;
        db.open();
        Cursor c = db.getRecord(eid);
        TextView tvInHeaderEditing = (TextView) getFragmentManager().findFragmentById(R.id.header).getView()
                .findViewById(R.id.textInTitleFragmHeader);
        tvInHeaderEditing.setText(R.string.editItem);
        HeaderFragment headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
        fromWhat = headerFragment.fromWhat;
        query = headerFragment.savedQuery;
        if (c != null) {
                // Only the first row of the cursor is read.
                c.moveToFirst();
                String sName = c.getString(c.getColumnIndex("name"));
                name.setText(sName);
                String sBirth = c.getString(c.getColumnIndex("birthday"));
                birthDate.setText(sBirth);
                sBirthInit = sBirth;
                String sAddress = c.getString(c.getColumnIndex("address"));
                address.setText(sAddress);
                String sPhone = c.getString(c.getColumnIndex("phone"));
                String[] arrayPhones = MyParser.getArrayPhones(sPhone);
                // The rows must exist before fillPhonesFields writes into them by index.
                addRowsPhone(arrayPhones); // add rows in the table
                fillPhonesFields(arrayPhones); // fill edittext phones
                String sEmail = c.getString(c.getColumnIndex("email"));
                // Measured after fillPhonesFields, so the main phone text is already in place.
                countSymbols = phone.getText().length();
                if(countSymbols>0){
                    trWithChbAutoSendSms.setVisibility(View.VISIBLE);
                }
                email.setText(sEmail);
                int nIsImage = c.getInt(c.getColumnIndex("image"));
                if (nIsImage == 0) {
                    chBAlarm.setChecked(false);
                } else {
                    chBAlarm.setChecked(true);
                }
                String sSite = c.getString(c.getColumnIndex("site"));
                site.setText(sSite);
                String sNotes = c.getString(c.getColumnIndex("notes"));
                notes.setText(sNotes);
                // Setting this checkbox also runs onCheckedChanged, which sets
                // isAutoSendSmsChecked to match.
                int autoSendSms = c.getInt(c.getColumnIndex("autosendsms"));
                if (autoSendSms == 0) {
                    chBAutoSendSms.setChecked(false);
                } else {
                    chBAutoSendSms.setChecked(true);
                }
                c.close();
        }
        chBMoreData.setOnCheckedChangeListener(this);
        // isEdited, set above, already routes the next save to an update; the label change only
        // tells the user.
        add.setText("Редактировать");
    }

    public void onDetach() {
        // An edit left without saving still holds the connection opened in fillFieldsFromDB.
        if (db != null) db.close();
        super.onDetach();
    }

    /**
     * Auto send just mirrors its checkbox into a flag read in onClick. More options hands the
     * visibility change to handler through a short-lived thread.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.chBAutoSendSms:
                if (isChecked) {
                    isAutoSendSmsChecked = true;
                } else {
                    isAutoSendSmsChecked = false;
                }
                break;
            case R.id.chBMoreOptions:
                if (isChecked) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(STATUS_SHOW);
                        }
                    });
                    thread.start();
                } else {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(STATUS_NONE);
                        }
                    });
                    thread.start();
                }
                break;
        }
    }

    /**
     * Watches one phone field whose tag gives its place in the chain: 0 for the main phone, k for
     * the extra row at index k-1. Typing into the last field of the chain appends a new row, and
     * clearing a field removes every row after it.
     */
    class MyTextWatcher implements TextWatcher {
        EditText et;
        Message msg;
        int tag;
        int childCount;
        boolean fromEdit = true;
        int countLetters = 0;

        MyTextWatcher(EditText et) {
            Log.d(LOG_TAG, "from constructor without flag. FromEdit=" + fromEdit);
            this.et = et;
        }

        /**
         * Does nothing while willEdit is true, that is, while stored phones are being loaded.
         */
        public void afterTextChanged(Editable s) {
            if (!willEdit) {
                tag = (Integer) et.getTag();
                // The auto-send row appears once a phone and the birth date are both non-empty.
                // Only emptying the main phone hides the row again and unchecks auto send.
                if (tag >= 0 && countLetters > 0 && birthDate.getText().toString().length()>0) {
                    trWithChbAutoSendSms.setVisibility(View.VISIBLE);
                } else if (tag == 0 && countLetters <= 0) {
                    chBAutoSendSms.setChecked(false);
                    trWithChbAutoSendSms.setVisibility(View.GONE);
                }
                childCount = llAddTel.getChildCount();
                if (countLetters > 0) {
                    Log.d(LOG_TAG, "before actions tag=" + tag + " count=" + childCount);
                    // childCount <= tag means no row follows this field yet. For example, the
                    // first text in the main phone with no rows adds a row tagged 1 labelled phone
                    // 2; text in that row then adds a row tagged 2 labelled phone 3.
                    if (childCount <= tag) {
                        Log.d(LOG_TAG, "control");
                        trow = (TableRow) layoutInflater.inflate(R.layout.table_row, null, false);
                        TextView tvPhone = (TextView) trow.getChildAt(0);
                        EditText etPhoneAdd = (EditText) trow.getChildAt(1);
                        etPhoneAdd.setTag(tag + 1);
                        etPhoneAdd.addTextChangedListener(new MyTextWatcher(etPhoneAdd));
                        tvPhone.setText(getString(R.string.phone) + " " + (childCount + 2));
                        // Held here, as trow is shared and may be another row when the thread runs.
                        final TableRow newRow = trow;
                        Runnable addRowTask = new Runnable() {
                            @Override
                            public void run() {
                                msg = handler.obtainMessage(STATUS_ADD_TEL, 0, 0, newRow);
                                handler.sendMessage(msg);
                            }
                        };
                        new Thread(addRowTask).start();
                    }
                } else {
                    Log.d(LOG_TAG, "in deleting block tag=" + tag);
                    if (childCount > tag) { //delete rows in deleting several symbols
                        Log.d(LOG_TAG, "control deleting");
                        // Removes rows from index tag to the end, which are the rows after this
                        // field. For example, clearing the main phone with three rows removes all
                        // three, and clearing the row tagged 1 removes the two after it.
                        final int ourTag = tag;
                        final int diff = childCount - ourTag;
                        Runnable deleteRowTask = new Runnable() {
                            @Override
                            public void run() {
                                msg = handler.obtainMessage(STATUS_DEL_TEL, ourTag, diff, trow);
                                handler.sendMessage(msg);
                            }
                        };
                        new Thread(deleteRowTask).start();
                    }
                }
            }else{
                Log.d(LOG_TAG, "field not added");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the current length for afterTextChanged, which runs next and decides whether
            // rows are added or deleted.
            if (s.length() > 0) {
                countLetters = s.length();
            } else {
                countLetters = 0;
            }
        }
    }
}
