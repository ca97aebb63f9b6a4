/*
 * Supplies the rows for the widget's list. onDataSetChanged queries DB for rows with image = 1
 * whose birthday starts with today's dd.MM and keeps only their names in data. getCount and
 * getViewAt then render each name with a fill-in intent carrying its position. MyService creates
 * one instance per adapter intent. onCreate must run before the other methods because that is
 * where data is allocated.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyFactory implements RemoteViewsService.RemoteViewsFactory {
    final private String LOG_TAG = "myLogs";
    int widgetID;
    Context context;
    ArrayList<String> data;
    SimpleDateFormat sdf;

    MyFactory(Context context, Intent intent) {
        this.context = context;
        sdf = new SimpleDateFormat("HH:mm:ss");
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {
        data = new ArrayList<String>();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.item_for_widget);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.item_for_widget);
        rView.setTextViewText(R.id.tvWidgetName, data.get(position));
        // setTextViewTextSize exists only from API 16, so older devices keep the layout's text
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rView.setTextViewTextSize(R.id.tvWidgetName, TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.textSizeInWidget));
        }

        Intent fillInIntent = new Intent();
        // Merged into the pending-intent template set in MyProvider.setListClick, so a tap opens
        // Start with this position.
        fillInIntent.putExtra(MyProvider.ITEM_POSITION, position);

        rView.setOnClickFillInIntent(R.id.llItemListView, fillInIntent);
        return rView;
    }


    @Override
    public void onDataSetChanged() {
        data.clear();
        DB db = new DB(context);
        db.close();
        db.open();
        Log.d(LOG_TAG, "db opened!");

        SimpleDateFormat ddMMFormat = new SimpleDateFormat("dd.MM");
        // The trailing "%" makes LIKE match both short and full birthdays. For example, "15.03%"
        // matches "15.03" and "15.03.2001".
        String today = ddMMFormat.format(new Date()) + "%";
        Log.d(LOG_TAG, "today = " + today);

        String cmd = "select _id, name, birthday from mytable where image = 1 and birthday like '" + today + "';";
        Cursor c = db.execQuery(cmd);

        if (c != null) {
            Log.d(LOG_TAG, "Into MyFactoryCursor has items=" + c.getCount());

            while (c.moveToNext()) {
                Log.d(LOG_TAG, "next in cursor");
                String aToData = "";
                aToData += c.getString(c.getColumnIndex("name"));
                data.add(aToData);


            }
        } else Log.d(LOG_TAG, "Cursor has no items!");
        db.close();
        if (c != null) c.close();

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is what hasStableIds reports.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
