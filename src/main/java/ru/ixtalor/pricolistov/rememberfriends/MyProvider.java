/*
 * Builds each home-screen widget instance. Tapping tvUpdate broadcasts a standard update for that
 * widget back to this provider. The list lvList is bound to MyService, and taps on list items open
 * Start through a template that MyFactory's fill-in intents complete. Both onUpdate and the custom
 * "ru.hanasaka.updateWidget" broadcast go through updateWidget. It ends by notifying a data
 * change, which makes MyFactory re-query the DB.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;

public class MyProvider extends AppWidgetProvider {
    final String LOG_TAG = "myLogs";
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    final String ACTION_ON_CLICK = "ru.startandroid.develop.p1211listwidget.itemonclick";
    /**
     * Extra key shared with MyFactory, whose fill-in intents put the tapped position under it.
     */
    final static String ITEM_POSITION = "item_position";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(LOG_TAG, "onUpdateWidget");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(LOG_TAG, "in updateWidget");
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget);
        setUpdateTV(rView, context, appWidgetId);
        setList(rView, context, appWidgetId);
        setListClick(rView, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, rView);
        // Makes the list's factory run onDataSetChanged, so the birthday list is re-read on every
        // update.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvList);
    }

    void setUpdateTV(RemoteViews rView, Context context, int appWidgetId) {
        Intent intent = new Intent(context, MyProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Using the widget id as the request code keeps a separate PendingIntent per widget.
        // Intents that differ only in extras would otherwise be treated as the same.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                intent, 0);
        rView.setOnClickPendingIntent(R.id.tvUpdate, pendingIntent);
    }

    void setList(RemoteViews rView, Context context, int appWidgetId) {
        Intent adapter = new Intent(context, MyService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Storing the intent's own URI as its data makes the adapter intents of different widget
        // ids compare as different, so each widget gets its own factory.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        rView.setRemoteAdapter(appWidgetId, R.id.lvList, adapter);
    }

    void setListClick(RemoteViews rView, Context context, int appWidgetId) {
        Intent listClickIntent = new Intent(context, Start.class);
        PendingIntent listClickPI = PendingIntent
                .getActivity(context, 0, listClickIntent, 0);
        // Per-item clicks complete this template with the fill-in extras set in
        // MyFactory.getViewAt.
        rView.setPendingIntentTemplate(R.id.lvList, listClickPI);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard update action to onUpdate. The custom action
        // below refreshes every instance of this provider.
        super.onReceive(context, intent);

        if (intent.getAction().equalsIgnoreCase("ru.hanasaka.updateWidget")) {
            Log.d(LOG_TAG, "onReceiveUpdateWidget");
            ComponentName gadget = new ComponentName(context.getPackageName(), getClass().getName());

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            for (int widgetId : appWidgetManager.getAppWidgetIds(gadget)) {
                Log.d(LOG_TAG, "inside for in onReceiveWidget");
                updateWidget(context, appWidgetManager, widgetId);
            }

        }

    }
}
