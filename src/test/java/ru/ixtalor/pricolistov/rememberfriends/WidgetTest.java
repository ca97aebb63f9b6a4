/*
 * Checks that an update broadcast draws the home-screen widget with a list view, and that the
 * widget service's factory yields exactly one row, for Анна. Борис shares today's date but has the
 * fourth argument false, and Вера has another date.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {

    @Test
    public void widgetListsTodaysNamesAndRedrawsOnUpdate() {
        person("Анна", today() + ".1990", "", true, false, "");
        person("Борис", today(), "", false, false, "");
        // The ternary guarantees a date other than today: "01.01", or "02.01" when today is the
        // first of January.
        person("Вера", today().equals("01.01") ? "02.01" : "01.01", "", true, false, "");

        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // A widget on the home screen that has not been drawn yet.
        int widgetId = 7;
        shadowOf(manager).bindAppWidgetId(widgetId, new ComponentName(app(), MyProvider.class));
        // No view exists before the broadcast, so the list read later must come from the update.
        assertNull(shadowOf(manager).getViewFor(widgetId));
        app().sendBroadcast(new Intent("ru.hanasaka.updateWidget").setPackage(app().getPackageName()));
        idle();
        ListView list = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.lvList);
        assertEquals(ListView.class, list.getClass());

        Intent adapter = new Intent(app(), MyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(MyService.class).create().get().onGetViewFactory(adapter);
        // The factory is created, then loads its data, before it is counted.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // Applying the RemoteViews inflates a real view, so the row's text can be read.
        TextView name = row.apply(app(), new FrameLayout(app())).findViewById(R.id.tvWidgetName);
        assertEquals("Анна", name.getText().toString());
    }
}
