/*
 * Shows one person's stored record in the tablet details pane and acts on it. getInstance puts the
 * row id and fromWhat into the arguments, and onCreateView reads them back. fillTable then fills
 * the table from DB and sets commonPhone, which usePhone later reads to dial or text. The checkbox
 * listeners are attached only after the boxes are filled, and each toggle writes straight to the
 * row. Edit replaces this fragment in R.id.detailsContent with InputEditPersonFragment. Delete
 * asks first, removes the row, and has the HeaderFragment refresh the list that fromWhat names.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Tablet twin of ShowPersonInfo, shown in R.id.detailsContent under HeaderFragment position 5.
 * fromWhat is the list it was opened from: 1 the search list, 2 today's birthdays.
 */
public class PersonInfoFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    final static String LOG_TAG = "myLogs";
    /**
     * Row id of the shown person, taken from the "_id" argument.
     */
    int id;
    int fromWhat;
    /**
     * Raw phone field as stored, several numbers joined by '|', or null or empty when there is
     * none. fillTable sets it and usePhone reads it.
     */
    String commonPhone;
    View rootView;
    CheckBox chBAlarm;
    CheckBox chBAutoSendSms;
    /**
     * Created in onCreateView; fillTable, the alarm toggle and delete each open and close it
     * around their own work.
     */
    DB db;

    /**
     * Arguments survive the framework re-creating the fragment, unlike constructor parameters, so
     * onCreateView reads id and fromWhat from them.
     */
    public static PersonInfoFragment getInstance(int id, int fromWhat) {
        PersonInfoFragment fragment = new PersonInfoFragment();
        Bundle args = new Bundle();
        args.putInt("_id", id);
        args.putInt("fromWhat", fromWhat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        id = getArguments().getInt("_id");
        fromWhat = getArguments().getInt("fromWhat");
        rootView = inflater.inflate(R.layout.person, container, false);
        // The header fragment shows the title with its back button.
        rootView.findViewById(R.id.titleDetalis).setVisibility(View.GONE);
        rootView.findViewById(R.id.callImage).setOnClickListener(this);
        rootView.findViewById(R.id.sendSmsImage).setOnClickListener(this);
        rootView.findViewById(R.id.editImage).setOnClickListener(this);
        rootView.findViewById(R.id.deleteImage).setOnClickListener(this);
        chBAlarm = (CheckBox) rootView.findViewById(R.id.chBAlarmPerson);
        chBAutoSendSms = (CheckBox) rootView.findViewById(R.id.chBAutoSendingSms);
        // DB must exist before fillTable, which is the first thing that uses it.
        db = new DB(getActivity());
        fillTable();
        // Attached after the boxes hold the stored values, so only the user's changes are saved.
        chBAlarm.setOnCheckedChangeListener(this);
        chBAutoSendSms.setOnCheckedChangeListener(this);
        return rootView;
    }

    /**
     * Reads the row once. If id matches no row, the cursor is empty, the views keep their layout
     * defaults and commonPhone stays null, so usePhone then shows the "not signed" toast.
     */
    private void fillTable() {
        db.open();
        Cursor c = db.getRecord(id);
        if (c.moveToFirst()) {
            setRow(R.id.tableRow2, R.id.valbirthDate, c.getString(c.getColumnIndex(DB.COLUMN_BIRTH)));
            ((TextView) rootView.findViewById(R.id.valNameSurnPatr)).setText(c.getString(c.getColumnIndex(DB.COLUMN_NAME)));
            commonPhone = c.getString(c.getColumnIndex(DB.COLUMN_PHONE));
            // The display form comes from MyParser, while commonPhone keeps the raw '|'-joined
            // value for dialing.
            setRow(R.id.tableRow3, R.id.valPhone, MyParser.getCommonPhoneString(commonPhone));
            setRow(R.id.tableRow4, R.id.valAddress, c.getString(c.getColumnIndex(DB.COLUMN_ADDRESS)));
            // Email passes 2 and site passes 1 to the same MyParser helper; setRow's
            // LinkMovementMethod makes any link spans in the result answer taps.
            setRow(R.id.tableRow5, R.id.valEMail,
                    MyParser.getSpannedStringForInfoTable(c.getString(c.getColumnIndex(DB.COLUMN_EMAIL)), 2));
            setRow(R.id.tableRow8, R.id.valSite,
                    MyParser.getSpannedStringForInfoTable(c.getString(c.getColumnIndex(DB.COLUMN_SITE)), 1));
            setRow(R.id.tableRow9, R.id.valNotes, c.getString(c.getColumnIndex(DB.COLUMN_NOTES)));
            // The image column holds the alarm flag here: any nonzero value checks the box.
            chBAlarm.setChecked(c.getInt(c.getColumnIndex(DB.COLUMN_IMAGE)) != 0);
            chBAutoSendSms.setChecked(c.getInt(c.getColumnIndex(DB.COLUMN_AUTO_SEND_SMS)) != 0);
            String targetPhone = c.getString(c.getColumnIndex(DB.COLUMN_TARGET_PHONE));
            // Auto-SMS needs both a target phone and a stored phone, otherwise the box is hidden.
            // For example, target "222" with phone "" hides it.
            if (targetPhone == null || targetPhone.equals("") || commonPhone == null || commonPhone.equals("")) {
                chBAutoSendSms.setVisibility(View.GONE);
            }
        }
        // Both cursor and database are closed here; the later writes open the database again.
        c.close();
        db.close();
    }

    /**
     * An empty value hides its row; links in the value answer taps.
     */
    private void setRow(int rowId, int valueId, CharSequence value) {
        TextView tv = (TextView) rootView.findViewById(valueId);
        tv.setText(value);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Null counts as empty too, so a null column hides its row just as "" does.
        rootView.findViewById(rowId).setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two boxes carry this listener, so any other id is the alarm box.
        if (buttonView.getId() == R.id.chBAutoSendingSms) {
            db.updateAutoSendSmsInDB(isChecked, id);
        } else {
            ContentValues cv = new ContentValues();
            // The boolean is stored as 1 or 0, which the != 0 test in fillTable reads back.
            cv.put(DB.COLUMN_IMAGE, isChecked);
            db.open();
            db.update(cv, id);
            db.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callImage:
                usePhone(Intent.ACTION_DIAL, "tel:", R.string.choosePhoneToCall);
                break;
            case R.id.sendSmsImage:
                usePhone(Intent.ACTION_VIEW, "sms:", R.string.choosePhoneToSendSms);
                break;
            case R.id.editImage:
                // replace() without addToBackStack drops this fragment from the pane; id and
                // fromWhat travel on to the editor.
                InputEditPersonFragment edit = InputEditPersonFragment.newInstance(9, id, fromWhat);
                getFragmentManager().beginTransaction().replace(R.id.detailsContent, edit).commit();
                break;
            case R.id.deleteImage:
                onClickDelete();
                break;
        }
    }

    /**
     * One phone is used at once; several are offered in a single-choice dialog first.
     */
    private void usePhone(final String action, final String scheme, int chooseTitle) {
        if (commonPhone == null || commonPhone.equals("")) {
            Toast.makeText(getActivity(), R.string.phoneNumberIsNotSigned, Toast.LENGTH_SHORT).show();
            return;
        }
        // The bar is in brackets because a bare | means alternation in a regex. "111|222" gives
        // two entries and opens the dialog; "333" gives one and is used directly.
        final String[] arrPhones = commonPhone.split("[|]");
        if (arrPhones.length == 1) {
            startActivity(new Intent(action, Uri.parse(scheme + commonPhone)));
            return;
        }
        View viewForDialog = getActivity().getLayoutInflater().inflate(R.layout.single_list, null);
        ((TextView) viewForDialog.findViewById(R.id.tvTitleDialogChoicePhone)).setText(chooseTitle);
        final ListView lvPhones = (ListView) viewForDialog.findViewById(R.id.lvPhones);
        lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvPhones.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_phone_item, arrPhones));
        // Preselecting row 0 means getCheckedItemPosition in the OK handler returns 0 even if the
        // user touches nothing.
        lvPhones.setItemChecked(0, true);
        showColoured(new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.btnCancel, null)
                .setView(viewForDialog).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses whichever row is checked when OK is pressed.
                        startActivity(new Intent(action, Uri.parse(scheme + arrPhones[lvPhones.getCheckedItemPosition()])));
                    }
                }));
    }

    private void onClickDelete() {
        showColoured(new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.no, null)
                .setTitle(R.string.deleteContact).setMessage(R.string.areYouShure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db.open();
                        if (db.deleteRow(id)) {
                            Toast.makeText(getActivity(), R.string.rowDeleted, Toast.LENGTH_SHORT).show();
                            // Sent only after a successful delete, so receivers of this action see
                            // the row already gone.
                            getActivity().sendBroadcast(new Intent("ru.hanasaka.updateWidget"));
                        } else {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        }
                        db.close();
                        // Back to the list this person was opened from.
                        HeaderFragment header = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
                        // 2 refreshes today's birthdays; any other value, 1 included, refreshes
                        // the search list.
                        if (fromWhat == 2) {
                            header.onUpdateBirthFrag();
                        } else {
                            header.onUpdateFindFrag();
                        }
                    }
                }));
    }

    /**
     * The buttons are coloured after show(), because AlertDialog creates its buttons only when
     * shown and getButton returns null before that. Both callers set both buttons.
     */
    private void showColoured(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#A05BBB"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#A05BBB"));
    }
}
