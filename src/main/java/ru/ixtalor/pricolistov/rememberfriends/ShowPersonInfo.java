/*
 * Shows one saved contact's details, loaded by the row id in the launching intent, and lets the
 * user dial, text, edit or delete that contact. onCreate binds the views, then initFields and
 * setResultTable fill them from DB, and only after that are the checkbox listeners attached. Alarm
 * checkbox changes are only counted while the screen is open and are written once, from
 * onBackPressed through updateAlarmInDB. The auto-send checkbox writes to the database on every
 * change. isEdited gathers whether anything changed (an alarm write, a successful edit or a
 * deletion) and decides the result handed back to the caller.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class ShowPersonInfo extends Activity implements OnClickListener {

    TextView tvTitleShowPerson;
    TextView name;
    TextView birthday;
    TextView address;
    TextView phone;
    TextView email;
    TextView site;
    TextView notes;
    ImageView ivCall;
    ImageView ivEdit;
    ImageView ivDelete;
    ImageView ivSendSMS;

    TableRow trBirthday;
    TableRow trAddress;
    TableRow trPhone;
    TableRow trEmail;
    TableRow trSite;
    TableRow trNotes;
    CheckBox chBAlarm;
    CheckBox chBAutoSendSms;

    /**
     * Counts alarm checkbox toggles; updateAlarmInDB only looks at its parity, since an even count
     * means the box is back at the value loaded from the database.
     */
    int countChekedAlarm=0;  // для правильной обработки многократного нажатия на чекбокс

    /**
     * Row id of the shown contact; stays -1 when the intent carries no "_id" extra.
     */
    int id=-1;
    int position=0;
    Intent intent;
    /**
     * Raw phone column value, which may hold several numbers separated by '|', e.g. "111|222"; it
     * is also used to decide whether the auto-send checkbox is shown.
     */
    String commonPhone;

    /**
     * Becomes true after an alarm write, a successful edit or a deletion; onBackPressed reads it
     * to choose the activity result.
     */
    boolean isEdited;
    DB db;

    String LOG_TAG="myLogs";
    boolean comeFromBirthdayList=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person);
        // Orientation is locked per device class, taken from a boolean resource.
        if (getResources().getBoolean(R.bool.isPhone)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        chBAutoSendSms=(CheckBox)findViewById(R.id.chBAutoSendingSms);

        trBirthday=(TableRow)findViewById(R.id.tableRow2);
        trAddress=(TableRow)findViewById(R.id.tableRow4);
        trPhone=(TableRow)findViewById(R.id.tableRow3);
        trEmail=(TableRow)findViewById(R.id.tableRow5);
        trSite=(TableRow)findViewById(R.id.tableRow8);
        trNotes=(TableRow)findViewById(R.id.tableRow9);


        tvTitleShowPerson=(TextView)findViewById(R.id.titleDetalis);
        tvTitleShowPerson.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0, 0, 0);
        //Правый отступ делаем равным левому (вместе с картинкой)
        tvTitleShowPerson.setPadding(0,0,tvTitleShowPerson.getTotalPaddingLeft(), 0);
        //Нажатие на картинку "назад" в заголовке закрывает экран
        tvTitleShowPerson.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTotalPaddingLeft includes the compound drawable's width, so this band covers
                // the back arrow. Only ACTION_UP inside it counts, and any other touch returns
                // false so normal handling goes on.
                if(event.getAction()==MotionEvent.ACTION_UP &&
                        event.getX()>=tvTitleShowPerson.getLeft() && event.getX()<=tvTitleShowPerson.getLeft()+tvTitleShowPerson.getTotalPaddingLeft()){
                    Log.d(LOG_TAG, "onTouchBack");
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });


        ivCall=(ImageView)findViewById(R.id.callImage);
        ivEdit=(ImageView)findViewById(R.id.editImage);
        ivDelete=(ImageView)findViewById(R.id.deleteImage);
        ivSendSMS=(ImageView)findViewById(R.id.sendSmsImage);
        ivSendSMS.setOnClickListener(this);
        ivCall.setOnClickListener(this);
        ivEdit.setOnClickListener(this);
        ivDelete.setOnClickListener(this);

        intent=getIntent();
        if (intent.hasExtra("_id")){
            if (intent.hasExtra("from")&&intent.getStringExtra("from").equals("Start")){
                comeFromBirthdayList=true;
            }
            id=intent.getIntExtra("_id", -1);
            position=intent.getIntExtra("position", -1);

            // initFields must run before setResultTable, because setResultTable writes into the
            // views it finds; chBAlarm is assigned only there.
            initFields();
            setResultTable();
        }
        // Listeners are attached after the first load, so the setChecked calls made while loading
        // neither count as toggles nor write the auto-send flag back.
        chBAlarm.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                countChekedAlarm++;
                Log.d(LOG_TAG, "count of check="+countChekedAlarm);
            }
        });

        chBAutoSendSms.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, "check autosend! person");
                // Unlike the alarm flag, the auto-send flag is stored at once on every change.
                db.updateAutoSendSmsInDB(chBAutoSendSms.isChecked(), id);
            }
        });

        // Runs after setResultTable, so it overrides the visibility chosen from target_phone: with
        // no phone stored the checkbox is hidden.
        if (commonPhone==null||commonPhone.equals("")){
            chBAutoSendSms.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    /**
     * Writes the alarm checkbox state into the "image" column, but only when it was toggled an odd
     * number of times. It opens and closes its own connection and marks the screen as edited.
     */
    private void updateAlarmInDB(){
        Log.d(LOG_TAG, "onUpdateAlarm in DB");
        // Example: loaded unchecked, toggled three times gives count 3, which is odd, so the now
        // checked state is saved; toggled twice gives 2 and nothing is written.
        if (countChekedAlarm%2==0) return;
        isEdited=true;
        db.open();
        ContentValues cv = new ContentValues();
        if (chBAlarm.isChecked()){

            cv.put("image", true);
        }else{

            cv.put("image", false);
        };
        db.update(cv, id);
        db.close();
    }

    /**
     * The alarm write runs first so that it can set isEdited before the result is chosen. When
     * nothing was edited no result is set, and the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        updateAlarmInDB();
        if (isEdited){
            Log.d(LOG_TAG, "Edited!");
          Intent intent=new Intent();
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("isEdited", true);
          setResult(RESULT_OK, intent);
          db.close();
          super.onBackPressed();
        }else{
            Log.d(LOG_TAG, "not Edited!");
            db.close();
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        // Routes the four action icons, all of which register this activity as their click
        // listener.
        switch (v.getId()){
        case R.id.callImage: onClickCall(v);
            break;
        case R.id.editImage: onClickEdit(v);
            break;
        case R.id.deleteImage: onClickDelete(v);
            break;
        case R.id.sendSmsImage: onClickCreateSms(v);
            break;
        default: break;
        }

    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     * A single number goes straight to the dialer, and several numbers first open a choice dialog.
     */
    public void onClickCall(View v){
        Log.d(LOG_TAG, "onClickCall");
        db.close();
        if (commonPhone!=null&&!commonPhone.equals("")){
            // "[|]" is a character class, because a bare | would be regex alternation. Example:
            // "111|222" gives two entries and so the dialog.
            final String [] arrPhones=commonPhone.split("[|]");
            if (arrPhones.length==1){
                Log.d(LOG_TAG, "arrLenght==1");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+ commonPhone));
                startActivity(callIntent);
            }
            else{
                Log.d(LOG_TAG, "arrLenght!=1");
                LayoutInflater li = getLayoutInflater();
                View viewForDialog=li.inflate(R.layout.single_list, null);

                TextView title=(TextView)viewForDialog.findViewById(R.id.tvTitleDialogChoicePhone);
                title.setText(R.string.choosePhoneToCall);
                final ListView lvPhones=(ListView)viewForDialog.findViewById(R.id.lvPhones);
                lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                ListAdapter adapter=new ArrayAdapter<String>(this, R.layout.list_phone_item, arrPhones);
                lvPhones.setAdapter(adapter);
                // Preselecting the first row means getCheckedItemPosition returns a valid index
                // even if OK is pressed without touching the list.
                lvPhones.setItemChecked(0, true);
                AlertDialog dialogPhones=new AlertDialog.Builder(this).setNegativeButton(R.string.btnCancel, null).setView(viewForDialog).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "onClickBtnOk! pos="+lvPhones.getCheckedItemPosition());
                        dialog.dismiss();
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:"+ arrPhones[lvPhones.getCheckedItemPosition()] ));
                        startActivity(callIntent);
                    }
                }).create();
                dialogPhones.show();

                // Buttons are fetched after show(), since an AlertDialog creates them only when
                // shown and getButton returns null before that.
                Button btnOk = dialogPhones.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = dialogPhones.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnCancel.setTextColor(Color.parseColor("#A05BBB"));
                btnOk.setTextColor(Color.parseColor("#A05BBB"));
            }
        }else{
            Toast.makeText(ShowPersonInfo.this, R.string.phoneNumberIsNotSigned, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as onClickCall, but it builds an sms: URI with ACTION_VIEW so a messaging app
     * opens with the chosen number.
     */
    public void onClickCreateSms(View v){
        Log.d(LOG_TAG, "onClickCreateSms");
        db.close();
        if (commonPhone!=null&&!commonPhone.equals("")){
            final String [] arrPhones=commonPhone.split("[|]");
            if (arrPhones.length==1){
                Log.d(LOG_TAG, "arrLenght==1");
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+ commonPhone));
                startActivity(smsIntent);
            }
            else{
                Log.d(LOG_TAG, "arrLenght!=1");
                LayoutInflater li = getLayoutInflater();
                View viewForDialog=li.inflate(R.layout.single_list, null);

                TextView title=(TextView)viewForDialog.findViewById(R.id.tvTitleDialogChoicePhone);
                title.setText(R.string.choosePhoneToSendSms);
                final ListView lvPhones=(ListView)viewForDialog.findViewById(R.id.lvPhones);
                lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                ListAdapter adapter=new ArrayAdapter<String>(this, R.layout.list_phone_item, arrPhones);
                lvPhones.setAdapter(adapter);
                lvPhones.setItemChecked(0, true);
                AlertDialog dialogPhones=new AlertDialog.Builder(this).setNegativeButton(R.string.btnCancel, null).setView(viewForDialog).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "onClickBtnOk! pos="+lvPhones.getCheckedItemPosition());
                        dialog.dismiss();
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setData(Uri.parse("sms:"+arrPhones[lvPhones.getCheckedItemPosition()] ));
                        startActivity(smsIntent);
                    }
                }).create();
                dialogPhones.show();

                Button btnOk = dialogPhones.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = dialogPhones.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnCancel.setTextColor(Color.parseColor("#A05BBB"));
                btnOk.setTextColor(Color.parseColor("#A05BBB"));

            }
        }else{
            Toast.makeText(ShowPersonInfo.this, R.string.phoneNumberIsNotSigned, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the editor for this row with request code 1. onActivityResult reloads the table on
     * RESULT_OK whatever the request code.
     */
    public void onClickEdit(View v){
       db.close();
       intent=new Intent(this, InputEditPerson.class);
       intent.putExtra("_id", id);
       startActivityForResult(intent, 1);
    }

    /**
     * Asks for confirmation first. Only the Yes button deletes the row, after which the screen
     * closes through onBackPressed.
     */
    public void onClickDelete(View v){
        Log.d(LOG_TAG, "onClickDelete");
        AlertDialog dialog=new AlertDialog.Builder(this).setNegativeButton(R.string.no, null).setTitle(R.string.deleteContact).setMessage(R.string.areYouShure).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                db.open();
                if (db.deleteRow(id)) {
                    Toast.makeText(ShowPersonInfo.this, R.string.rowDeleted, Toast.LENGTH_SHORT)
                            .show();
                    // After a successful delete a broadcast with this custom action is sent so
                    // that listeners can refresh.
                    Intent intent = new Intent("ru.hanasaka.updateWidget");
                    sendBroadcast(intent);
                } else {
                    Toast.makeText(ShowPersonInfo.this, R.string.error, Toast.LENGTH_SHORT)
                            .show();
                }
                // isEdited is set even when deleteRow failed, so the caller is told to refresh in
                // both cases.
                isEdited=true;
                db.close();
                onBackPressed();
            }
        }).create();
        dialog.show();

        Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        btnCancel.setTextColor(Color.parseColor("#A05BBB"));
        btnOk.setTextColor(Color.parseColor("#A05BBB"));
    }

    private void exit() {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Looks up the value views and the alarm checkbox; setResultTable and the alarm listener
     * depend on these fields being set.
     */
    private void initFields() {

        name = (TextView) findViewById(R.id.valNameSurnPatr);
        birthday = (TextView) findViewById(R.id.valbirthDate);
        address = (TextView) findViewById(R.id.valAddress);
        phone = (TextView) findViewById(R.id.valPhone);
        email = (TextView) findViewById(R.id.valEMail);
        site = (TextView) findViewById(R.id.valSite);
        notes = (TextView) findViewById(R.id.valNotes);
        chBAlarm=(CheckBox)findViewById(R.id.chBAlarmPerson);
    }

    /**
     * A successful edit marks the screen edited and reloads every field from the database.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==RESULT_OK){
            isEdited=true;
            setResultTable();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the table from the database and creates a new DB instance on each call, replacing the
     * db field. Rows with empty address, phone, email, site or notes are hidden, and the two
     * checkboxes are set from the stored flags.
     */
    private void setResultTable(){
        Log.d(LOG_TAG, "setting result table");
        Cursor c=null;
        db=new DB(this);
        db.open();

        c=db.getName(id);
        if (c!=null){
            c.moveToFirst();
            String[] colNames=c.getColumnNames();
            String nameString="";
            // Every column of the name row is joined with a trailing space, e.g. columns "Ivan"
            // and "Petrov" give "Ivan Petrov ".
            for (String str: colNames){
                nameString+=c.getString(c.getColumnIndex(str))+" ";
            }
            name.setText(nameString);
            c.close();
        }
        c=null;
        c=db.getAllDataWhereId(id);
        if (c!=null){
            c.moveToFirst();
            String birthDay = c.getString(c.getColumnIndex("birthday"));
            birthday.setText(birthDay);
            String addressString = c.getString(c.getColumnIndex("address"));
            if (!addressString.equals("")) {
                trAddress.setVisibility(View.VISIBLE);
                address.setText(addressString);
            }else{
                trAddress.setVisibility(View.GONE);
            }
            address.setText(addressString);
            String phoneString = c.getString(c.getColumnIndex("phone"));
            commonPhone=phoneString;
            // commonPhone keeps the raw value for later splitting, while the displayed text comes
            // from MyParser.
            phoneString=MyParser.getCommonPhoneString(phoneString);
            if (!phoneString.equals("")) {
                trPhone.setVisibility(View.VISIBLE);
                phone.setText(phoneString);
            }else{
                trPhone.setVisibility(View.GONE);
            }
            String emailString = c.getString(c.getColumnIndex("email"));
            if (!emailString.equals("")) {
                trEmail.setVisibility(View.VISIBLE);
                // LinkMovementMethod is needed for the links in the spanned text to react to taps.
                email.setText(MyParser.getSpannedStringForInfoTable(emailString, 2));
                email.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                trEmail.setVisibility(View.GONE);
            }
            String siteString = c.getString(c.getColumnIndex("site"));
            if (!siteString.equals("")) {
                trSite.setVisibility(View.VISIBLE);
                site.setText(MyParser.getSpannedStringForInfoTable(siteString, 1));
                site.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                trSite.setVisibility(View.GONE);
            }
            String notesString = c.getString(c.getColumnIndex("notes"));
            if (!notesString.equals("")) {
                trNotes.setVisibility(View.VISIBLE);
                notes.setText(notesString);
            }else{
                trNotes.setVisibility(View.GONE);
            }
            String target_phone=c.getString(c.getColumnIndex("target_phone"));
            // An empty target_phone hides auto-send; onCreate may hide it again when no phone is
            // stored.
            if (target_phone.equals("")){
                chBAutoSendSms.setVisibility(View.GONE);
            }else{
                chBAutoSendSms.setVisibility(View.VISIBLE);
            }

            int alarm = c.getInt(c.getColumnIndex("image"));
            int autoSendSms = c.getInt(c.getColumnIndex("autosendsms"));
            Log.d(LOG_TAG, "auto="+autoSendSms);
            // Stored flags are ints: 0 leaves a box unchecked, and any other value checks it.
            if (alarm==0){
                chBAlarm.setChecked(false);
            }else{
                chBAlarm.setChecked(true);
            }
            if (autoSendSms==0){
                chBAutoSendSms.setChecked(false);
            }else{
                chBAutoSendSms.setChecked(true);
            }
            c.close();
            // The connection is closed only in this branch, when the data cursor was not null.
            db.close();
        }
    }
}
