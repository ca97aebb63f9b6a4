/*
 * Shows the device's contacts as a multiple-choice list that HeaderFragment's import bar selects
 * from and imports. onCreateView hides the layout's own title bar, queries
 * ContactsContract.Contacts and binds each DISPLAY_NAME to text1 in my_multiple rows. The cursor
 * lives as long as the view, and onDestroyView closes it.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

public class ImportFragment extends Fragment {
    final String LOG_TAG = "myLogs";
    SimpleCursorAdapter scAdapter;
    Cursor cur;
    String[] names;
    ListView lvImportContacts;
    CheckBox chbSelectAll;
    Context ctx;

    public ImportFragment() {
    }

    /**
     * Returns null until onCreateView runs; the import bar reads it to toggle rows and to collect
     * checked positions.
     */
    public ListView getListView(){
        return lvImportContacts;
    }

    public SimpleCursorAdapter getSimCursorAdapter(){
        return scAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.import_from_contacts, container, false);
        ctx = getActivity();

        RelativeLayout rlTitleImport = v.findViewById(R.id.titleImportFromPhonebook);
        // ImportFromPhonebook shows this title bar; here HeaderFragment supplies the header
        // instead.
        rlTitleImport.setVisibility(View.GONE);


        lvImportContacts = v.findViewById(R.id.lvImportFromContacts);

        lvImportContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//опция множественного выбора
        // All columns, no filter and the default order; list positions index this cursor's rows,
        // and those positions go to MyContentResolver.
        cur = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,
                null, null); //получаем курсор
        cur.moveToFirst();

        // формируем столбцы сопоставления
        String[] from = {ContactsContract.Contacts.DISPLAY_NAME};
        int[] to = {android.R.id.text1};

        // создаем адаптер и настраиваем список
        scAdapter = new SimpleCursorAdapter(ctx, R.layout.my_multiple, cur, from, to);
        lvImportContacts.setAdapter(scAdapter);
        return v;
    }

    @Override
    public void onDestroyView() {
        // onCreateView opens a new cursor for the next view.
        cur.close();
        super.onDestroyView();
    }

}
