/*
 * Lists people from the DB in a ListView through a cursor adapter that shows an image, a name and
 * a birthday per row, and opens a person's details when a row is tapped. showList replaces the
 * cursor and adapter: it closes the old DB and cursor, opens a new DB and runs either the
 * main-data query or a raw SQL string. updateOutList builds that SQL from savedQuery and the
 * search text. A tap reads the row's _id, puts a PersonInfoFragment in detailsContent and makes
 * sure the header fragment carries the search text for going back.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class FindFragment extends Fragment{

    ListView lvMain;
    EditText etSearch;
    DB db;
    public Cursor c;
    String savedQuery = "";//эта переменная отвечает за запрос в зависимости от состояния
    //"all" - вывести полный список
    MySimpleCursorAdapter scAdapter=null;
    final int positive = R.drawable.clock_green;//изображения для адаптера
    final int negative = R.drawable.clock_red;
    static final String LOG_TAG = "myLogs";
    Intent intent;
    public final int REQUEST_CODE_SHOW_PERSON_INFO = 1;
    static int position;
    /**
     * Text matched against name and birthday in updateOutList, and handed to the header as the
     * query to return to.
     */
    String search = "";

    public static FindFragment getInstance(int position){

        // Static, so it holds the value from the latest getInstance call for all instances;
        // getPosition reads each instance's own copy from its arguments.
        FindFragment.position = position;

        FindFragment ff = new FindFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        ff.setArguments(args);
        Log.d(LOG_TAG,"on New Instance FINDFRAGMENT");
        return ff;
    }

    int getPosition() {
        // Falls back to 0 when the arguments lack the key; getInstance always stores it.
        return getArguments().getInt("position", 0);
    }

    AdapterView.OnItemClickListener onItemClickInAdapter = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(LOG_TAG,""+position);
            // The adapter's item is its cursor moved to the tapped row, so _id is that person's
            // row id.
            Cursor cursor = (Cursor) scAdapter.getItem(position);
            int personId = cursor.getInt(cursor.getColumnIndex("_id"));
            Log.d(LOG_TAG,""+personId);
            PersonInfoFragment pinfo = PersonInfoFragment.getInstance(personId,1);
            getFragmentManager().beginTransaction().replace(R.id.detailsContent,pinfo).commit();
            // A new header is committed only when none is present or the present one has a
            // position other than 5, so repeated taps do not rebuild it.
            HeaderFragment hf = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
            if(hf==null){//если не выставлен хидер - он устанавливается
                hf = HeaderFragment.getInstance(5);
                Bundle args = new Bundle();
                args.putInt("fromWhat",1);//настройка кнопки назад
                args.putString("query", search);
                hf.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();
            }else{
                if(hf.getPosition()!=5){//если у нас не установлен хидер 5 - он устанавливается здесь
                    hf = HeaderFragment.getInstance(5);
                    Bundle args = new Bundle();
                    args.putInt("fromWhat",1);//настройка кнопки назад
                    args.putString("query", search);
                    hf.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.header, hf).commit();
                }
            }
        }
    };

    //переопределение SimpleCursorAdapter
    class MySimpleCursorAdapter extends SimpleCursorAdapter {
        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        /**
         * The base class handles the value first; the value is then parsed as a number and
         * replaced by a clock: 0 gives the red one, and any other number, such as 3, gives the
         * green one. A non-numeric value makes parseInt throw.
         */
        public void setViewImage(ImageView iv, String value) {
            super.setViewImage(iv, value);
            int intParse = Integer.parseInt(value);
            if (intParse == 0) {
                iv.setImageResource(negative);
            } else {
                iv.setImageResource(positive);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.outfragment, container, false);
        db = new DB(getActivity());
        lvMain = v.findViewById(R.id.lvMain);
        Log.d(LOG_TAG,"lvmain="+lvMain);
        Log.d(LOG_TAG,"adapter="+onItemClickInAdapter);
        lvMain.setOnItemClickListener(onItemClickInAdapter);
        // Reuses a cursor the activity retained across a configuration change; without one, the
        // list stays empty until showList runs.
        c = (Cursor) getActivity().getLastNonConfigurationInstance();
        if (c != null) {
            db.open();
            // The image column goes through setViewImage above, while name and birthday are shown
            // as text.
            String[] from = { "image","name","birthday" };
            int[] to = { R.id.ivImg,R.id.tvName,R.id.tvBirth };
            scAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.item, c, from, to);
            lvMain.setAdapter(scAdapter);
            db.close();
        }
        Log.d(LOG_TAG,"on create view FINDFRAGMENT");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void updateOutList(){
        String myQuery = "";
        // "all" lists everyone by surname; any other savedQuery runs a search.
        if(savedQuery.equals("all")){
            myQuery = "select * from mytable order by surname;";
        }
        else{
            String escaped = search.replace("'", "''");//экранирование кавычек в поисковой строке
            // The search text sits inside LIKE patterns, so "05" matches a birthday such as
            // "12.05" or any name containing it; results are ordered by name.
            myQuery = "select * from mytable where name like '%"+escaped+"%' or birthday like '%"+escaped+
                    "%' order by name;";
        }
        db.open();
        showList(myQuery);
        db.close();
    }

    /**
     * A null q loads the main data, "void" gives an empty list with a null cursor, and anything
     * else runs as raw SQL. A new DB replaces the field on each call, after the old one and the
     * old cursor are closed.
     */
    public void showList(String q){

        Log.d(LOG_TAG,"showList");
        Log.d(LOG_TAG,"savedQuery="+q);
        if (db != null) db.close();
        // Closing the old cursor here is paired with building a new adapter below, so the list is
        // not left on the closed cursor.
        if (c != null) c.close();
        db = new DB(getActivity());
        db.open();
        if(q==null) { Log.d(LOG_TAG,"db="+db);
            c = db.getMainData();Log.d(LOG_TAG,"c="+c);}
        else if(q.equals("void")) c=null;
        else c = db.execQuery(q);

            String[] from = new String[] { "image", "name", "birthday" };
            int[] to = new int[] { R.id.ivImg, R.id.tvName, R.id.tvBirth };
            Log.d(LOG_TAG,"point!");
            scAdapter = new MySimpleCursorAdapter(getActivity(), R.layout.item, c, from, to);
            lvMain.setAdapter(scAdapter);
        db.close();
    }

    public Object onRetainNonConfigurationInstance() {
        // Hands over the current cursor, the object onCreateView looks for through
        // getLastNonConfigurationInstance.
        return c;
    }

    public void onClick(View v) {
        db.open();
        // A null query loads the main data; savedQuery then becomes "all", so updateOutList would
        // also request the full list.
        showList(null);
        savedQuery="all";
        db.close();
    }

    public String firstUpperCase(String word){//делает первую букву ЗАГЛАВНОЙ
        if(word==null || word.isEmpty()){
            return "";
        } else{

            // Only the first character changes: "anna" becomes "Anna", while null or empty gives
            // an empty string.
            return word.substring(0,1).toUpperCase()+word.substring(1);}
    }
}
