/*
 * Builds the bar above the details area and picks its layout from the "position" argument.
 * Positions 2 and 3 get a title-only bar, and 5 gets a detail bar with a back arrow. Position 1
 * gets a search bar that drives the FindFragment in R.id.detailsContent, and 4 gets an import bar
 * that works on the ImportFragment's list. Touch handlers treat a finger release over the title's
 * left drawable as a back tap. Navigation swaps R.id.detailsContent and R.id.header in two
 * separate transactions, with a new HeaderFragment from getInstance. The search and import bars
 * look up their content fragment during onCreateView, so that fragment must already be attached in
 * detailsContent.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements both listener interfaces so the search clear button and the detail back arrow can
 * call straight into this instance.
 */
public class HeaderFragment  extends Fragment implements View.OnClickListener, View.OnTouchListener {

    final static String LOG_TAG = "myLogs";
    /**
     * Shared by all instances and overwritten by every getInstance call. onCreateView switches on
     * the "position" argument, which a restored fragment keeps, and falls back on this value only
     * when a caller's setArguments replaced the bundle.
     */
    static int position;

    LayoutInflater layoutInflater;
    ViewGroup vgContainer;
    EditText et;
    TextView tvTitleHeader;
    FindFragment fFrag;
    Activity parentActivity;
    View v;
    ImageView imgShow;

    /**
     * Last text seen by the search watcher; onUpdateFindFrag hands it to the next search header as
     * its "query" argument.
     */
    String savedQuery = "";
    /**
     * Chooses where a back tap in onTouch goes: 1 rebuilds search, 2 rebuilds birthdays, 0 only
     * logs. It is read from the "fromWhat" argument, so it stays 0 unless a caller put that key
     * in.
     */
    int fromWhat = 0;

    /**
     * Text of the last query sent to FindFragment; the watcher compares against it so the same
     * text does not issue a second query.
     */
    String search = "";

    public static HeaderFragment getInstance(int position) {
        HeaderFragment.position = position;
        HeaderFragment f = new HeaderFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    int getPosition() {
        return getArguments().getInt("position", 0);
    }
    /**
     * Upper-cases only the first character and keeps the rest, e.g. "anna" gives "Anna"; null or
     * empty input gives "".
     */
    public static String firstUpperCase(String word){
        if(word == null || word.isEmpty()) return "";
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundles made by getInstance hold neither key, which gives fromWhat 0 and a null query;
        // onUpdateFindFrag passes both.
        Bundle args = getArguments();
        fromWhat = args.getInt("fromWhat");
        savedQuery = args.getString("query");
        parentActivity = getActivity();
        layoutInflater = inflater;
        vgContainer = container;
        // The plain header is inflated and wired first. Cases 1 and 4 then replace v with another
        // layout, so the door handler from initializeHeader survives only on the bars for 2 and 3.
        v = inflater.inflate(R.layout.header, container, false);
        initializeHeader(inflater, container);

        switch (getArguments().getInt("position", position)) {
            case 5:
                tvTitleHeader = (TextView) v.findViewById(R.id.textInTitleFragmHeader);
                tvTitleHeader.setText(R.string.detalInfo);
                tvTitleHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0, 0, 0);
                // Setting the right padding to the left drawable's span balances both sides of the
                // text.
                tvTitleHeader.setPadding(0, 0, tvTitleHeader.getTotalPaddingLeft(), 0);
                Log.d(LOG_TAG, "fromWhat in Header Search=" + fromWhat);
                // Replaces the door handler set in initializeHeader, so a back tap here goes
                // through onTouch and its fromWhat switch instead of onBackPressed.
                tvTitleHeader.setOnTouchListener(HeaderFragment.this);
                break;
            case 1:
                initializeHeaderSearch(inflater, container);
                String query = args.getString("query");
                // The watcher is attached by now, so this setText runs onTextChanged and a
                // non-empty query is sent to FindFragment at once; null or "" leaves search
                // unchanged.
                et.setText(query);
                // An explicit empty query shows the unfiltered list, the same call onClick makes.
                if (query != null && query.equals("")) {
                    fFrag = (FindFragment) getFragmentManager().findFragmentById(R.id.detailsContent);
                    fFrag.showList(null);
                }
                break;
            case 2:
                tvTitleHeader = (TextView) v.findViewById(R.id.textInTitleFragmHeader);
                tvTitleHeader.setText(R.string.title_settitngs);
                break;
            case 4:
                initializeHeaderImport(inflater, container);
                break;
            case 3:
                tvTitleHeader = (TextView) v.findViewById(R.id.textInTitleFragmHeader);
                tvTitleHeader.setText(R.string.greetingBirthday);
                break;
        }
        return v;
    }

    private void initializeHeaderImport(LayoutInflater inflater, ViewGroup container) {
        Log.d(LOG_TAG, "init Header Import");
        // Swaps v for the import layout, discarding the plain header inflated in onCreateView.
        v = inflater.inflate(R.layout.header_import, container, false);
        tvTitleHeader = (TextView) v.findViewById(R.id.textInTitleImportFrag);

        ImageView ivBackToPref = v.findViewById(R.id.ivBackToPref);
        // The ImportFragment must already be attached with its view created, because its ListView
        // is captured here for both handlers below.
        ImportFragment frag = (ImportFragment) getFragmentManager().findFragmentById(R.id.detailsContent);
        final ListView lvImportContacts = frag.getListView();
        ivBackToPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the preferences content with argument 2 and the settings-title
                // header.
                PreferencesFragment pf = PreferencesFragment.newInstance(2);
                getFragmentManager().beginTransaction().replace(R.id.detailsContent, pf).commit();
                HeaderFragment hf = HeaderFragment.getInstance(2);
                getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();
            }
        });

        CheckBox chbSelectAll = (CheckBox) v.findViewById(R.id.chbSelectAll);
        chbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checks or unchecks each row the list currently counts.
                    for (int i = 0; i < lvImportContacts.getCount(); i++)
                        lvImportContacts.setItemChecked(i, true);
                } else {
                    for (int i = 0; i < lvImportContacts.getCount(); i++)
                        lvImportContacts.setItemChecked(i, false);

                }
            }
        });


        ImageView ivDoneImport = v.findViewById(R.id.ivDoneImport);
        ivDoneImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are list positions, and each checked position goes to MyContentResolver. A
                // row is counted only when that call returns ContentValues and addRec returns a
                // positive result.
                SparseBooleanArray sbArray = lvImportContacts.getCheckedItemPositions();
                int countItems = 0;
                DB db = new DB(getActivity());
                db.open();
                try {
                    for (int i = 0; i < sbArray.size(); i++) {
                        // Unchecked rows stay in the array with the value false.
                        if (!sbArray.valueAt(i)) continue;
                        int key = sbArray.keyAt(i);
                        MyContentResolver myCR = new MyContentResolver(getActivity(), key);
                        ContentValues cv = myCR.getContentValues();
                        if (cv != null) {
                            if (db.addRec(cv) > 0) {
                                countItems++;
                            }
                        }
                    }
                    // Reached only when no row threw; on an exception the count toast and the
                    // navigation are skipped and this bar stays.
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.countRowsImported) + countItems, Toast.LENGTH_SHORT).show();
                    PreferencesFragment pf = PreferencesFragment.newInstance(2);
                    getFragmentManager().beginTransaction().replace(R.id.detailsContent, pf).commit();
                    HeaderFragment hf = HeaderFragment.getInstance(2);
                    getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();


                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getClass() + "." + e.getMessage());
                    Toast.makeText(getActivity(), "error importing contacts", Toast.LENGTH_SHORT).show();
                }
                // Runs after either the success or the error path, so the database is closed in
                // both cases.
                db.close();


            }
        });
    }

    private void initializeHeader(LayoutInflater inflater, ViewGroup container) {
        tvTitleHeader = v.findViewById(R.id.textInTitleFragmHeader);
        tvTitleHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.door, 0, 0, 0);
        tvTitleHeader.setPadding(0, 0, tvTitleHeader.getTotalPaddingLeft(), 0);

        tvTitleHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(LOG_TAG, "onTouchOut");
                    // A release whose x lies between getLeft() and getLeft() plus the total left
                    // padding counts as a tap on the door icon; e.g. left 0 and padding 48 accept
                    // x from 0 to 48.
                    if (event.getX() >= tvTitleHeader.getLeft() && event.getX() <= tvTitleHeader.getLeft() + tvTitleHeader.getTotalPaddingLeft()) {
                        getActivity().onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void initializeHeaderSearch(LayoutInflater inflater, ViewGroup container) {
        Log.d(LOG_TAG, "init Header Search");
        v = inflater.inflate(R.layout.header_search, container, false);
        tvTitleHeader = v.findViewById(R.id.textInTitleFragm);
        tvTitleHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.door, 0, 0, 0);
        tvTitleHeader.setPadding(0, 0, tvTitleHeader.getTotalPaddingLeft(), 0);
        // The title gets the search watcher too, so its text changes also reach onTextChanged.
        tvTitleHeader.addTextChangedListener(onTextChangedInSearch);
        // Same door test as in initializeHeader, with the ACTION_UP check folded into one
        // condition.
        tvTitleHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= tvTitleHeader.getLeft() && event.getX() <= tvTitleHeader.getLeft() + tvTitleHeader.getTotalPaddingLeft()) {
                    Log.d(LOG_TAG, "onTouchOut2");
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });
        et = (EditText) v.findViewById(R.id.etSearch);
        // The right drawable serves as the clear button tested in the touch handler below.
        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list1, 0);

        Log.d(LOG_TAG, "saved query=" + savedQuery);
        // Set before the watcher is attached, so restoring the text does not query FindFragment.
        et.setText(savedQuery);
        et.addTextChangedListener(onTextChangedInSearch);

        et.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Accepts x from the start of the right padding to the right edge; e.g. right
                    // 600 and padding 60 accept 540 to 600.
                    if (event.getX() >= (et.getRight() - et.getTotalPaddingRight()) && event.getX() <= (et.getRight())) {
                        // The watcher fires first, while search still holds the old text, and
                        // calls showList("void"); onClick then follows with showList(null).
                        et.setText("");
                        search = "";
                        HeaderFragment.this.onClick(v);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Assumes detailsContent holds a FindFragment; showList(null) shows the unfiltered list.
        savedQuery = "";
        ((FindFragment) getFragmentManager().findFragmentById(R.id.detailsContent)).showList(null);
    }

    public void onUpdateFindFrag() {
        // 17 is passed on as given; a null result leaves both containers unchanged.
        FindFragment ff = FindFragment.getInstance(17);
        if (ff != null) {
            getFragmentManager().beginTransaction().replace(R.id.detailsContent, ff).commit();
            HeaderFragment hf = HeaderFragment.getInstance(1);
            Bundle b = new Bundle();
            b.putInt("fromWhat", fromWhat);
            b.putString("query", savedQuery);
            // This bundle replaces the one getInstance set, so it has no "position" key.
            // onCreateView then falls back on the static value, which getInstance(1) just set to
            // 1, and restores fromWhat and the query.
            hf.setArguments(b);
            getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();
        }
    }

    public void onUpdateBirthFrag() {
        // When no birthday fragment comes back, the host activity, which must be a Start, is asked
        // to search birthdays with false instead.
        BirthdayFragment bf = BirthdayFragment.getInstance(17);
        if (bf != null) {
            Log.d(LOG_TAG, "birthFrag!=null");
            getFragmentManager().beginTransaction().replace(R.id.detailsContent, bf).commit();
            HeaderFragment hf = HeaderFragment.getInstance(3);
            getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();
        } else {
            Log.d(LOG_TAG, "birthFrag=null!!!");
            ((Start) getActivity()).searchBirthday(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A Button or WebView caller may pass a null event to trigger a refresh directly. Any
        // other caller must pass a real event, since getAction is read next.
        boolean isButton = v instanceof Button;
        boolean isWebView = v instanceof WebView;
        if (isButton && event == null) {
            //Вызов без события от Button: обновляем поиск
            onUpdateFindFrag();
        } else if (isWebView && event == null) {
            //Вызов без события от WebView: обновляем дни рождения
            onUpdateBirthFrag();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d(LOG_TAG, "onTouch back");

            // Same left-drawable test as the door handlers; the tap is consumed even when fromWhat
            // only logs.
            if (event.getX() >= tvTitleHeader.getLeft() && event.getX() <= tvTitleHeader.getLeft() + tvTitleHeader.getTotalPaddingLeft()) {
                //Вычисляем кнопку назад
                switch (fromWhat) {
                    case 0:
                        Log.d(LOG_TAG, "Ошибка в HeaderFragment");
                        break;
                    case 1:
                        onUpdateFindFrag();
                        break;
                    case 2:
                        onUpdateBirthFrag();
                        break;
                    default:
                        Log.d(LOG_TAG, "touched on back iv in headerimport");
                        break;
                }
                return true;
            }


        }

        return false;
    }

    TextWatcher onTextChangedInSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(LOG_TAG, "onTextChanged s=" + s);
            // Records whichever view's text changed, the title's included, before the et check.
            savedQuery = s.toString();

            // Without the search box there is nothing to compare, so only savedQuery is updated.
            if (et == null) return;
            String tempSearch = et.getText().toString();
            // Skips text already searched, e.g. a setText with the same query.
            if (!tempSearch.equals(search)) {
                search = tempSearch;
                if (!search.equals("")) {
                    // экранируем кавычки для SQL-литерала
                    String escaped = search.replace("'", "''");
                    String sql = "select * from mytable"
                            + " where name like '%" + escaped + "%' or birthday like '%"
                            + escaped + "%' order by name;";
                    fFrag = (FindFragment) getFragmentManager().findFragmentById(R.id.detailsContent);
                    fFrag.showList(sql);
                    // The fragment keeps its own copy of the search text.
                    fFrag.search = search;

                    Log.d(LOG_TAG, "search=" + search);
                } else {
                    FindFragment frag2 = ((FindFragment) getFragmentManager().findFragmentById(R.id.detailsContent));
                    // Empty text passes the string "void" rather than null, unlike onClick, and
                    // clears the fragment's search.
                    frag2.showList("void");
                    frag2.search = "";
                }

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
