/*
 * Fills a ListView from DB through a SimpleCursorAdapter and queries again on every edit of the
 * search field. showList hands each new cursor to changeCursor, which closes the previous one, so
 * one query cursor is live at a time. onDestroy releases that cursor before closing DB. A details
 * visit that reports an edit sets isEdited and reloads the list; onBackPressed returns the flag.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Phone list of everyone, with a search over name and birthday; the phone twin of FindFragment
 * under the search header. A row opens ShowPersonInfo. It always returns RESULT_OK, with
 * "isEdited" telling Start whether a person was changed.
 */
public class ShowAllList extends Activity implements AdapterView.OnItemClickListener {

    TextView tvTitle;
    EditText etSearch;
    ListView lvMain;
    SimpleCursorAdapter scAdapter;
    DB db;
    /**
     * Once set by any details visit it stays true until this activity finishes.
     */
    boolean isEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.show_all_list);

        tvTitle = (TextView) findViewById(R.id.textInTitleFragm);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0, 0, 0);
        // The left total padding includes the back drawable, so the right side reserves the same
        // width.
        tvTitle.setPadding(0, 0, tvTitle.getTotalPaddingLeft(), 0);
        tvTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Back fires only when a release lands in the strip from getLeft to getLeft plus
                // the total left padding, which is where the drawable sits.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= tvTitle.getLeft()
                        && event.getX() <= tvTitle.getLeft() + tvTitle.getTotalPaddingLeft()) {
                    onBackPressed();
                    return true;
                }
                // Returning false leaves other touches to the view's normal handling.
                return false;
            }
        });

        lvMain = (ListView) findViewById(R.id.lvMain);
        lvMain.setOnItemClickListener(this);
        db = new DB(this);
        // Opened once here for every query the list makes; onDestroy closes it.
        db.open();
        // Starts with a null cursor; showList supplies the first one at the end of onCreate.
        scAdapter = new SimpleCursorAdapter(this, R.layout.item, null,
                new String[]{DB.COLUMN_IMAGE, DB.COLUMN_NAME, DB.COLUMN_BIRTH},
                new int[]{R.id.ivImg, R.id.tvName, R.id.tvBirth}, 0) {
            @Override
            public void setViewImage(ImageView iv, String value) {
                // The alarm flag picks the clock: red when off, green when on.
                iv.setImageResource(Integer.parseInt(value) == 0 ? R.drawable.clock_red : R.drawable.clock_green);
            }
        };
        lvMain.setAdapter(scAdapter);

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke runs a new query.
                showList();
            }
        });
        showList();
    }

    /**
     * Everyone by name while the search field is empty, else those whose name or birthday
     * contains its text.
     */
    void showList() {
        String search = etSearch.getText().toString();
        Cursor c;
        if (search.equals("")) {
            c = db.getMainData();
        } else {
            // Bound as arguments, so quotes in the search text cannot break the SQL. For example
            // "03" becomes "%03%", which matches a birthday like "15.03".
            String like = "%" + search + "%";
            c = db.execQuery("select * from mytable where name like ? or birthday like ? order by name;",
                    new String[]{like, like});
        }
        scAdapter.changeCursor(c);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ShowPersonInfo.class);
        // The adapter's id is the row's _id column, cast to int because ShowPersonInfo reads an
        // int extra.
        intent.putExtra(DB.COLUMN_ID, (int) id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when details finish without setting a result.
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("isEdited", false)) {
            isEdited = true;
            showList();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result must be set before super.onBackPressed finishes the activity.
        intent.putExtra("isEdited", isEdited);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the current cursor while the database is still open.
        scAdapter.changeCursor(null);
        db.close();
        super.onDestroy();
    }
}
