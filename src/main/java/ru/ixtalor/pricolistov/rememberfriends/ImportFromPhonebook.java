/*
 * Runs the contact import as a portrait-locked activity with the layout's own title bar, a
 * select-all checkbox and a list of contact names. The done icon opens the shared db field and
 * starts ImporterFromPhoneBook. That task shows a spinner dialog and imports the checked rows on a
 * worker thread via importFromPhoneBook. Back on the UI thread it closes db, shows the count,
 * sends a broadcast and starts Preferences. db has to be opened before execute, since
 * importFromPhoneBook uses it in between.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class ImportFromPhonebook extends Activity {
    final String LOG_TAG = "myLogs";
    SimpleCursorAdapter scAdapter;
    CheckBox chbSelectAll;
    Cursor cur;
    ListView lvImportContacts;
    String[] names;
    ImageView ivBack, ivDoneImport;
    DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.import_from_contacts);


        RelativeLayout rlTitleImport = findViewById(R.id.titleImportFromPhonebook);
        // Shows the title bar holding the back and done icons, which ImportFragment hides.
        rlTitleImport.setVisibility(View.VISIBLE);

        lvImportContacts = (ListView) findViewById(R.id.lvImportFromContacts);
        ivBack = (ImageView) findViewById(R.id.ivBackToPref);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivDoneImport=(ImageView) findViewById(R.id.ivDoneImport);
        ivDoneImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db=new DB(ImportFromPhonebook.this);
                db.open();
                try {
                    // execute returns at once, so the catch sees only failures while starting the
                    // task, not ones inside doInBackground.
                    new ImporterFromPhoneBook().execute();
                }
                catch (Exception e){
                    db.close();
                    Log.d(LOG_TAG, e.getClass()+"."+e.getMessage());
                    Toast.makeText(ImportFromPhonebook.this, "error importing contacts", Toast.LENGTH_SHORT).show();
                }
            }
        });

        chbSelectAll = (CheckBox) findViewById(R.id.chbSelectAll);
        chbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(chbSelectAll.isChecked()){
                    Log.d(LOG_TAG, "check");
                    for(int i=0; i<lvImportContacts.getCount(); i++)
                        lvImportContacts.setItemChecked(i, true);
                }else {
                    Log.d(LOG_TAG, "uncheck");
                    for (int i = 0; i < lvImportContacts.getCount(); i++)
                        lvImportContacts.setItemChecked(i, false);
                }
            }
        });
        lvImportContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//опция множественного выбора
        cur=getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); //получаем курсор
        // With a null cursor no adapter is set, the list stays empty and an import counts 0.
        if(cur!=null) {
            cur.moveToFirst();

            // формируем столбцы сопоставления
            String[] from = {ContactsContract.Contacts.DISPLAY_NAME};
            int[] to = {android.R.id.text1};

            // создаем адаптер и настраиваем список
            scAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cur, from, to);
            lvImportContacts.setAdapter(scAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        // The cursor stays open for the adapter until the activity ends.
        if (cur != null) cur.close();
        super.onDestroy();
    }
    /**
     * A raw AsyncTask: onPreExecute and onPostExecute run on the UI thread around doInBackground
     * on a worker thread.
     */
    class ImporterFromPhoneBook extends AsyncTask{
        private ProgressDialog pd;
        int countItems;

        @Override
        protected Object doInBackground(Object[] params) {
            // The count goes to a field rather than the return value, and onPostExecute reads it
            // from there.
            countItems=importFromPhoneBook();
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ImportFromPhonebook.this, R.style.myProgressDialog);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Устанавливаем сообщение для диалога
            pd.setMessage(getResources().getString(R.string.pleaseWait));
            // Устанавливаем не определенный режим прогресбара
            pd.setIndeterminate(true);

            ProgressBar pb = new ProgressBar(ImportFromPhonebook.this);
            // A throwaway ProgressBar supplies the indeterminate drawable; mutate gives it its own
            // state so the tint does not reach other bars sharing it.
            Drawable drawable = pb.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ContextCompat.getColor(ImportFromPhonebook.this, R.color.mytheme_color), PorterDuff.Mode.SRC_IN);
            pd.setIndeterminateDrawable(drawable);
            // Запрещаем отмену при нажатии вне диалога
            pd.setCanceledOnTouchOutside(false);
            // Отображаем диалог
            pd.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            pd.dismiss();
            Toast.makeText(ImportFromPhonebook.this, getResources().getString(R.string.countRowsImported)+countItems, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ImportFromPhonebook.this, Preferences.class);
            // If Preferences is already in the task, the activities above it, this one included,
            // are finished rather than stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            db.close();

            // An implicit broadcast with a custom action, so any receiver registered for it can
            // refresh after the import.
            Intent intent2 = new Intent("ru.hanasaka.updateWidget");
            sendBroadcast(intent2);
            startActivity(intent);
        }
    }
    private int importFromPhoneBook(){
        // Keys are list positions and values say whether each is checked. For example {0: true, 3:
        // false, 5: true} makes two MyContentResolver lookups, and the count is 1 if one of them
        // yields null.
        SparseBooleanArray sbArray = lvImportContacts.getCheckedItemPositions();
        int countItems=0;
        for(int i=0; i<sbArray.size(); i++) {
            // Unchecked rows stay in the array with the value false.
            if (!sbArray.valueAt(i)) continue;
            int key = sbArray.keyAt(i);
            MyContentResolver myCR = new MyContentResolver(this, key);
            ContentValues cv=myCR.getContentValues();
            if(cv!=null){
                if(db.addRec(cv)>0){
                    countItems++;
                }
            }
        }
        return countItems;
    }
}
