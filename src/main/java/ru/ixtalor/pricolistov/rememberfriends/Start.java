/*
 * Runs the app's entry screen. A background check of the local "enterDB" table leads to one of
 * three screens: registration, a password prompt, or the main menu. The main menu has four
 * touchable rows. Off a phone they swap fragments into a detail and a header container; on a phone
 * they start other activities, whose results return through onActivityResult. A second background
 * task looks up today's birthdays through the DB class and shows or hides the fourth row. The db
 * and dbHelper fields are shared by openDB and closeDB, and isEntered decides whether leaving asks
 * for confirmation.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Start extends Activity implements View.OnClickListener, View.OnTouchListener{

    private static final String LOG_TAG = "myLogs";
    /**
     * Built by searchBirthday or updateOnlyMainMenu and applied to rows ll1 to ll3;
     * MainMenuChanger also applies it to ll4 when birthdays are found.
     */
    private LinearLayout.LayoutParams lp;
    /**
     * The four menu rows stay null until initializeMainWindow binds them, which is why onResume
     * checks ll4 before refreshing.
     */
    private LinearLayout ll1, ll2, ll3, ll4, llMainMenu;
    TextView tv1,tv2,tv3,tv4,textView, topLine, tvTitleStartPhone;
    private LinearLayout layout;
    /**
     * Bounds of the row pressed on ACTION_DOWN, in the parent's coordinates; ACTION_MOVE and
     * ACTION_UP test the pointer against it.
     */
    private Rect rect;
    int linearLayoutId;
    /**
     * Set to true only after a typed password matches, or when restored from saved state; exit()
     * asks for confirmation only while it is true.
     */
    private boolean isEntered;
    private AlertDialog dialog;
    private Button enter;
    private EditText etPass;
    /**
     * Read from a boolean resource; it picks the orientation, the row layout params, and whether
     * menu rows open fragments or activities.
     */
    private boolean isPhone;
    /**
     * Name and version handed to SQLiteOpenHelper by DBHelper.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "enterDB";
    /**
     * Shared by openDB and closeDB, and used from the UI thread and from CheckRegistered's
     * background thread.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    int id;
    MainMenuChanger mainMenuChanger;
    private Cursor cursor;

    /**
     * Requested together at startup when write access is not yet granted.
     */
    public final String[] EXTERNAL_PERMS={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST=138;

    /**
     * Below API 23 (M) it returns true without asking. Otherwise it returns false and starts the
     * system request when write permission is missing; the answer arrives later, asynchronously.
     */
    public boolean requestForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result=false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }
        return result;
    }

    /**
     * Only the write permission is checked, although the read permission is requested alongside
     * it.
     */
    public boolean canAccessExternalSd() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }


    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==
                ContextCompat.checkSelfPermission(this, perm));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return value is ignored; startup goes on while the permission request is pending.
        requestForPermission();

        // Phones are locked to portrait, other devices to landscape.
        isPhone = getResources().getBoolean(R.bool.isPhone);
        if (isPhone){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The "enter" layout holds the password field; CheckRegistered decides whether it stays or
        // is replaced.
        setContentView(R.layout.enter);
        // The catch covers only creating and starting the task; work inside doInBackground runs on
        // another thread.
        try {
            CheckRegistered enterCheck = new CheckRegistered();
            enterCheck.execute();
        } catch (Exception e){
            Log.d(LOG_TAG, "some problem inside onCreate " + e.getClass() + " = " + e.getMessage());
        }



    }



    /**
     * Replaces the login layout with the main menu and binds its rows and labels. It must run
     * before searchBirthday, updateOnlyMainMenu or onTouch, because they use ll1 to ll4 and
     * topLine.
     */
    private void initializeMainWindow(){

        setContentView(R.layout.start);

        if (isPhone){
            tvTitleStartPhone = (TextView) findViewById(R.id.tvTitleStartLayout);
            tvTitleStartPhone.setText(R.string.welcome);
            tvTitleStartPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_door, 0, 0, 0);
            // The right padding is set to the width taken on the left by padding plus the icon,
            // measured before the call. For example, with a 48-pixel icon and no padding, the
            // result is (20, 0, 48, 0).
            tvTitleStartPhone.setPadding(20, 0, tvTitleStartPhone.getTotalPaddingLeft(), 0);
            // A release counts as a click only when its X falls between getLeft() and getLeft()
            // plus the total left padding. With left 0 and total padding 68, x=40 calls onClick,
            // which exits, while x=100 returns false so normal handling continues.
            tvTitleStartPhone.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                        if (motionEvent.getX() >= tvTitleStartPhone.getLeft() && motionEvent.getX() <=
                                tvTitleStartPhone.getLeft() + tvTitleStartPhone.getTotalPaddingLeft()) {
                            onClick(view);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

		Log.d(LOG_TAG, "after is Phone");
        ll1 = (LinearLayout) findViewById(R.id.ll1);
        ll2 = (LinearLayout) findViewById(R.id.ll2);
        ll3 = (LinearLayout) findViewById(R.id.ll3);
        ll4 = (LinearLayout) findViewById(R.id.ll4);
        // Each row starts with the same fixed background; onTouch recolors the rows as they are
        // pressed.
        ll1.setBackgroundColor(0xFFFFFFFF);
        ll2.setBackgroundColor(0xFFFFFFFF);
        ll3.setBackgroundColor(0xFFFFFFFF);
        ll4.setBackgroundColor(0xFFFFFFFF);

        // All four rows share this activity's onTouch, which tells them apart by view id.
        ll1.setOnTouchListener(this);
        ll2.setOnTouchListener(this);
        ll3.setOnTouchListener(this);
        ll4.setOnTouchListener(this);

        llMainMenu = (LinearLayout) findViewById(R.id.mainMenu);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);

        tv1.setTypeface(null, Typeface.BOLD);
        tv2.setTypeface(null, Typeface.BOLD);
        tv3.setTypeface(null, Typeface.BOLD);
        tv4.setTypeface(null, Typeface.BOLD);
        topLine = (TextView) findViewById(R.id.topLine);

        Log.d(LOG_TAG, "before isNot Phone");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper if a database is still open when the activity goes away.
        closeDB();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On phones, once the menu exists, the birthday row is re-checked with mode 3. That mode
        // only shows or hides the row and never changes fragments.
        if (isPhone){
            if (ll4 != null){
                mainMenuChanger = new MainMenuChanger();
                mainMenuChanger.execute(3, false);
            }
        }

        Intent intent = getIntent();

        Boolean end = false;
        // The activity finishes only when the intent carries a "b" extra and its "action" string
        // equals "exit".
        if (intent.hasExtra("b")) {
            if ((intent.getStringExtra("action").equals("exit"))) {
                end = true;
            }
        }
        if (end){
            finish();
        }
    }

    /**
     * Index 0 to 3 selects the person input, find, preferences or birthday content. A fragment
     * goes into detailsContent and a matching HeaderFragment into header, skipping the swap when
     * the current fragment already has that position. findFragmentById returns whatever fragment
     * is present, so a fragment of another type makes the cast throw; the catch then builds a
     * fresh fragment with replace. Other indexes change nothing.
     */
    void showDetails(int index) {
        InputEditPersonFragment detail = null;
        PreferencesFragment preferFrg = null;
        FindFragment findFr = null;
        BirthdayFragment birthdayFr;
        HeaderFragment headerFr;
        switch (index) {
            case 0:
                try {
                    detail = (InputEditPersonFragment) getFragmentManager()
                            .findFragmentById(R.id.detailsContent);
                    if (detail == null || detail.getPosition() != index) {
                        detail = InputEditPersonFragment.newInstance(index);
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        // On the normal path this case adds to the container rather than
                        // replacing; replace is used only after a failed cast.
                        ft.add(R.id.detailsContent, detail);
                        ft.commit();
                    }
                } catch (Exception e) {
                    if (detail == null || detail.getPosition() != index) {
                        detail = InputEditPersonFragment.newInstance(index);
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.detailsContent, detail);
                        ft.commit();
                    }
                }

                // Unlike the other cases, the header here is replaced every time without checking
                // its position.
                headerFr = HeaderFragment
                        .getInstance(index);
                getFragmentManager().beginTransaction()
                        .replace(R.id.header, headerFr).commit();

                break;

            case 1:

                try {
                    findFr = (FindFragment) getFragmentManager()
                            .findFragmentById(R.id.detailsContent);
                    if (findFr == null || findFr.getPosition() != index) {
                        findFr = FindFragment.getInstance(index);
                        FragmentTransaction ftr = getFragmentManager()
                                .beginTransaction();
                        // The "findFragment" tag is set only on this path, not in the catch.
                        ftr.replace(R.id.detailsContent, findFr, "findFragment");
                        ftr.commit();
                    }

                } catch (Exception e) {
                    if (findFr == null || findFr.getPosition() != index) {
                        findFr = FindFragment.getInstance(index);
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.detailsContent, findFr);
                        ft.commit();
                    }
                }
                headerFr = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
                if (headerFr == null || headerFr.getPosition() != index) {
                    headerFr = HeaderFragment
                            .getInstance(index);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.header, headerFr).commit();
                }
                break;
            case 2:
                try {
                    preferFrg = (PreferencesFragment) getFragmentManager()
                            .findFragmentById(R.id.detailsContent);
                    if (preferFrg == null || preferFrg.getPosition() != index) {
                        preferFrg = PreferencesFragment.newInstance(index);
                        FragmentTransaction ftr = getFragmentManager()
                                .beginTransaction();
                        ftr.replace(R.id.detailsContent, preferFrg);
                        ftr.commit();
                    }

                } catch (Exception e) {
                    if (preferFrg == null || preferFrg.getPosition() != index) {
                        preferFrg = PreferencesFragment.newInstance(index);
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.detailsContent, preferFrg);
                        ft.commit();
                    }
                }
                headerFr = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
                if (headerFr == null || headerFr.getPosition() != index) {
                    headerFr = HeaderFragment
                            .getInstance(index);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.header, headerFr).commit();
                }
                break;

            case 3:
                try {
                    birthdayFr = (BirthdayFragment) getFragmentManager()
                            .findFragmentById(R.id.detailsContent);
                } catch (Exception e) {
                    // A cast failure is treated as "no birthday fragment", so the check below
                    // creates one.
                    birthdayFr = null;
                }
                headerFr = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
                if (headerFr == null || headerFr.getPosition() != index) {
                    headerFr = HeaderFragment.getInstance(index);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.header, headerFr, "birthHeader").commit();
                }
                // As in the other cases, both header and list replace what the containers hold,
                // under the tags "birthHeader" and "birthdayFragment".
                if (birthdayFr == null || birthdayFr.getPosition() != index) {
                    birthdayFr = BirthdayFragment.getInstance(index);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.detailsContent, birthdayFr, "birthdayFragment").commit();
                }
                break;
        }
    }

    /**
     * On phones each row gets height MATCH_PARENT with weight 1, so the rows split the height
     * evenly; elsewhere they wrap their content. Mode 1 lets the result change the detail
     * fragment. fromAdd is true only after a birthday was added from the phone input screen.
     */
    void searchBirthday(boolean fromAdd){
        if (isPhone){
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        } else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ll1.setLayoutParams(lp);
        ll2.setLayoutParams(lp);
        ll3.setLayoutParams(lp);

        Log.d(LOG_TAG, "before creating mainMenuChanger");
        mainMenuChanger= new MainMenuChanger();
        mainMenuChanger.execute(1, fromAdd);
    }

    /**
     * Same layout setup as searchBirthday, but mode 2 lets the task only show or hide the birthday
     * row and its top line.
     */
    protected void updateOnlyMainMenu(){

        if (isPhone){
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        } else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ll1.setLayoutParams(lp);
        ll2.setLayoutParams(lp);
        ll3.setLayoutParams(lp);

        mainMenuChanger = new MainMenuChanger();
        mainMenuChanger.execute(2, false);
    }

    /**
     * Takes two parameters: an Integer mode (1, 2 or 3) and a Boolean fromAdd. It shows a spinner,
     * queries today's birthdays off the UI thread, then updates the menu on the UI thread.
     */
    class MainMenuChanger extends AsyncTask {

        private static final String LOG_TAG = "myLogs";
        private DB myDb;
        private ProgressDialog pd;
        /**
         * Only mode 1 can change fragments or row backgrounds; 2 and 3, like the default 0, only
         * toggle visibility.
         */
        private int flag = 0;
        /**
         * Opened in doInBackground and closed at the end of onPostExecute.
         */
        private Cursor cursor = null;
        private boolean fromAdd;
        public Cursor getCursor() {
            return cursor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog (Start.this, R.style.myProgressDialog);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            ProgressBar progressBar= new ProgressBar(Start.this);
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // progress bars that share it.
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ContextCompat.getColor(Start.this, R.color.mytheme_color), PorterDuff.Mode.SRC_IN);
            pd.setIndeterminateDrawable(drawable);
            pd.setMessage(getResources().getString(R.string.pleaseWait));
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.d(LOG_TAG, "in do in background MainMenuChanger");
            fromAdd = (Boolean)objects[1];
            myDb = new DB(Start.this);
            myDb.open();
            // For 5 March the pattern becomes '05.03%', which matches birthday strings that begin
            // with that day and month, such as "05.03.1990". Only rows with image = 1 are read.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
            Date date = new Date();
            String currentDate = dateFormat.format(date);
            String query = "select _id, name, birthday from mytable where image = 1 and birthday like '" + currentDate + "%';";
            cursor = myDb.execQuery(query);

            // Any value other than 1, 2 or 3 leaves flag at 0.
            switch ((int)objects[0]){   // 1 - Search Birthday,  2 - Update Only
                case 1:
                    flag = 1;
                    break;
                case 2:
                    flag = 2;
                    break;
                case 3:
                    flag = 3;
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The spinner is dismissed before the menu changes, whatever the query returned.
            pd.dismiss();
            if (cursor == null){
                Log.d(LOG_TAG, "cursor == null");
            } else if (!cursor.moveToFirst()) {
                Log.d(LOG_TAG, "is not Cursor");
                ll4.setVisibility(LinearLayout.GONE);
                topLine.setVisibility(TextView.GONE);
                if (flag == 1){
                    if (!isPhone && !fromAdd){
                        ll1.setBackgroundResource(R.drawable.border);
                        showDetails(0);
                    } else
                    if (isPhone || !fromAdd){
                        Log.d(LOG_TAG, "we are here");
                    }
                }
            } else {
                // Birthdays found: the fourth row is shown and given the shared params. In mode 1
                // off a phone, the birthday list opens with row 4 outlined, unless this follows an
                // add, in which case row 4 gets the plain background.
                Log.d(LOG_TAG, "isCursor");
                ll4.setVisibility(LinearLayout.VISIBLE);
                topLine.setVisibility(TextView.VISIBLE);
                ll4.setLayoutParams(lp);
                Log.d(LOG_TAG, "curor has first");
                if (flag == 1){
                    if (!isPhone && !fromAdd){
                        Log.d(LOG_TAG, "fromAdd=false");
                        showDetails(3);
                        ll4.setBackgroundResource(R.drawable.border);
                    } else if (!isPhone && fromAdd) {
                        Log.d(LOG_TAG, "fromAdd=true!");
                        ll4.setBackgroundResource(R.color.datepickerBackground);
                    } else {
                        Log.d(LOG_TAG, "we are here");
                    }
                }
            }

            // Both the DB and the cursor are released here on the UI thread, after moveToFirst has
            // been read.
            myDb.close();
            cursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved only while true, so a missing key means not entered.
        if (isEntered){
            outState.putBoolean("entered", isEntered);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring only ever sets the flag to true; otherwise it keeps its default of false.
        if (savedInstanceState.containsKey("entered")) {
            if (savedInstanceState.getBoolean("entered") == true){
                isEntered = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btxEnter:
                String typedKey = etPass.getText().toString();
                String encryptedKey = Crypto.encryptKey(typedKey);
                openDB();
                // Reads every row and column, but only the first row is used.
                Cursor cursor = db.query("mytable", null, null, null, null, null, null);

                if (!cursor.moveToFirst()){
                    cursor.close();
                    closeDB();
                    Intent intent = new Intent(Start.this, Recorderer.class);
                    startActivityForResult(intent, 1);
                    Toast.makeText(Start.this, R.string.notRegisteredWarning, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    int passwordColIndex = cursor.getColumnIndex("password");
                    String realKey = cursor.getString(passwordColIndex);
                    if (encryptedKey.equals(realKey)) {
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        isEntered = true;
                        initializeMainWindow();
                        searchBirthday(false);
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        etPass.setText("");
                        Toast.makeText(Start.this, R.string.wrongPassword, Toast.LENGTH_SHORT).show();
                    }
                }
                cursor.close();
                closeDB();
            break;

            // Reached through the title icon's touch listener, which passes the title view itself.
            case R.id.tvTitleStartLayout:
                exit();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit(), which asks for confirmation once the user has entered.
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK){
            switch (requestCode){
            case 1:
                ContentValues fieldValues = new ContentValues();
                boolean isPass = data.getBooleanExtra("isPassword", false);
                // Without a password the record stores is_pass false and "none"; otherwise it
                // stores the password extra as received.
                if (!isPass){
                    fieldValues.put("is_pass", isPass);
                    fieldValues.put("password", "none");
                } else {
                    fieldValues.put("is_pass", isPass);
                    String inputPassword = data.getStringExtra("password");
                    fieldValues.put("password", inputPassword);
                }

                openDB();
                // endTransaction in finally commits only if setTransactionSuccessful was reached.
                // An error raised later, while building the UI, shows a toast but keeps the
                // insert.
                db.beginTransaction();
                try {
                    db.insert("mytable", null, fieldValues);
                    db.setTransactionSuccessful();
                    if (!isPass) {
                        initializeMainWindow();
                        searchBirthday(false);
                    } else {
                        // The login layout is still shown, so only its field and button need
                        // binding.
                        etPass = (EditText) findViewById(R.id.etxPasswordForEnter);
                        enter = (Button) findViewById(R.id.btxEnter);
                        enter.setOnClickListener(this);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, e.getClass()+" error."+e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    db.endTransaction();
                    closeDB();
                }
            break;
            case 2:
                Bundle bundle = data.getExtras();
                // The menu is refreshed with fromAdd true only when the screen reports
                // "addedBirthday" as true.
                if (data.hasExtra("addedBirthday") ) {
                    if (bundle.getBoolean("addedBirthday")){
                        searchBirthday(true);
                    }
                }
                break;
            case 3:

                searchBirthday(false);

                break;
            case 4:
                if (data.hasExtra("isEdited")){
                    // The default is never used, because the key's presence is checked first.
                    if (data.getBooleanExtra("isEdited", true)){
                        Log.d(LOG_TAG, "isEdited true in onAct before search!!!!");
                        searchBirthday(false);
                    }
                }
                break;
            case 5:
                closeDB();
                finish();
                break;
            }
        } else if (resultCode == RESULT_CANCELED){
            if (requestCode != 3){
                closeDB();
                finish();
            }

        }
    }

    /**
     * Builds a new helper only when there is no open database, so repeated calls reuse the open
     * one.
     */
    private void openDB(){
        if (db == null  || !db.isOpen()){
            dbHelper = new DBHelper(this);
            db = dbHelper.getWritableDatabase();
        }
    }

    private void closeDB(){
        // Closing the helper closes its database, so the next openDB sees it closed and reopens
        // it.
        if (dbHelper != null && db != null && db.isOpen()){
            dbHelper.close();
        }
    }

    /**
     * Writes the date into the birthDate view of whatever fragment fills detailsContent; that
     * fragment's view must contain such a view.
     */
    public void setDateString(String sdate) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.detailsContent);
        TextView tvBirthDate = (TextView) fragment.getView().findViewById(R.id.birthDate);
        tvBirthDate.setText(sdate);

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean isTapping = false;
        linearLayoutId = view.getId();
        switch (linearLayoutId){
            case R.id.ll1:
            case R.id.ll2:
            case R.id.ll3:
            case R.id.ll4:
                isTapping = true;
                break;
            default:
        }

        int action = motionEvent.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:

                if (isTapping){
                    ll1.setBackgroundColor (getResources().getColor(R.color.datepickerBackground));
                    ll2.setBackgroundColor (getResources().getColor(R.color.datepickerBackground));
                    ll3.setBackgroundColor (getResources().getColor(R.color.datepickerBackground));
                    ll4.setBackgroundColor(getResources().getColor(R.color.datepickerBackground));
                    rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    layout  = (LinearLayout) view;
                    textView = (TextView) layout.getChildAt(1);
                    if (isPhone){
                        layout.setBackgroundResource(R.color.item_hover);
                    } else {
                        layout.setBackgroundResource(R.drawable.border);
                    }
                }
            break;

            case MotionEvent.ACTION_CANCEL:
                // Only a cancelled gesture returns false; every other event is consumed, even on
                // views that are not rows.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (isTapping) {
                    if (rect != null && !rect.contains(view.getLeft() +
                            (int) motionEvent.getX(), view.getTop() +
                            (int) motionEvent.getY())) {
                        view.setBackgroundResource(R.color.datepickerBackground);
                    }
                }
            break;

            case MotionEvent.ACTION_UP:

                if (isTapping) {
                    if (rect != null && rect.contains(view.getLeft() +
                            (int) motionEvent.getX(), view.getTop() +
                            (int) motionEvent.getY())) {
                        if (isPhone) {
                            view.setBackgroundResource(R.color.datepickerBackground);
                        }
                        onClickItem(view);
                    }
                }

            break;
        }
        return true;
    }



    /**
     * Off a phone each row picks a showDetails index. On a phone it starts an activity with the
     * request code that onActivityResult expects: 2, 4 or 3. Preferences is started without a
     * result.
     */
    private void onClickItem(View view){

        switch (view.getId()){
            case R.id.ll1:

                if (!isPhone){
                    showDetails(0);
                } else {
                    Intent intent = new Intent(getApplicationContext(), InputEditPerson.class);
                    startActivityForResult(intent , 2);

                }
                break;

            case R.id.ll2:

                if (!isPhone){
                    showDetails(1);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ShowAllList.class);
                    startActivityForResult(intent , 4);

                }
                break;

            case R.id.ll3:

                if (!isPhone) {
                    showDetails(2);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Preferences.class);
                    startActivity(intent);
                }
                break;

            case R.id.ll4:

                if (!isPhone) {
                    showDetails(3);
                } else {
                    Intent intent = new Intent(getApplicationContext(), BirthBoys.class);
                    startActivityForResult(intent, 3);
                }
                break;
        }
    }



    /**
     * Before entering, back keeps its default behaviour. After entering, a dialog asks first;
     * "yes" dismisses it and, 500 ms later, clears the flag and finishes, while "no" only closes
     * the dialog.
     */
    private void exit(){
        if (!isEntered){
            Log.d(LOG_TAG, "You wasn't entered!");
            super.onBackPressed();
        } else {
            dialog = new AlertDialog.Builder(Start.this)
                    .setNegativeButton(R.string.no, null)
                    .setTitle(R.string.exitFromProg)
                    .setMessage(R.string.areYouShure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isEntered = false;
                                    finish();
                                }
                            }, 500);
                        }
                    })
                    .create();
            dialog.show();

            // AlertDialog creates its buttons only when shown, so the colors are set after show().
            Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btnNeg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNeg.setTextColor(Color.parseColor("#A05BBB"));
            btnPos.setTextColor(Color.parseColor("#A05BBB"));
        }
    }

    /**
     * doInBackground returns 3 when there is no record, 1 when the first record has no password
     * and 2 when it has one; onPostExecute turns these into registration, the main menu or the
     * login prompt.
     */
    class CheckRegistered extends AsyncTask {

        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog (Start.this, R.style.myProgressDialog);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getResources().getString(R.string.pleaseWait));
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            openDB();
            Cursor cursor = db.query("mytable", null, null, null, null, null, null);
            if (cursor.getCount()<=0){
                cursor.close();
                closeDB();
                return 3;
            } else {
                cursor.moveToFirst();
                int isPassIndex = cursor.getColumnIndex("is_pass");
                closeDB();
                // ContentValues stores the boolean as 1 or 0, so a stored "1" parses to true and
                // the task returns 2.
                boolean isPass = Integer.parseInt(cursor.getString(isPassIndex)) != 0; //0 is false , 1 is true
                cursor.close();
                if (!isPass) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            pd.dismiss();
            // The result is always one of the Integers returned above, so unboxing it yields 1, 2
            // or 3.
            int flag = (int)result;
            switch (flag){
                case 1:
                    initializeMainWindow();
                    searchBirthday(false);
                    break;
                case 2:
                    etPass = (EditText) findViewById(R.id.etxPasswordForEnter);
                    enter = (Button) findViewById(R.id.btxEnter);
                    enter.setOnClickListener(Start.this);
                    etPass.setText("");
                    break;
                case 3:
                    // Registration comes back through onActivityResult with request code 1, which
                    // inserts the first record.
                    Intent intent = new Intent(Start.this, Recorderer.class);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Creates "mytable" in "enterDB", holding one registration record with an is_pass flag and a
     * password.
     */
    static class DBHelper extends SQLiteOpenHelper{

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("create table mytable (id integer primary key autoincrement,"
                    + "is_pass boolean,"
                    + "password text"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }
}
