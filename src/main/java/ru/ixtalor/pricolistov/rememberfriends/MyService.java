/*
 * Answers each widget list adapter request with a new MyFactory. The factory is built from the
 * application context and the request intent, which carries the widget id.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MyFactory(getApplicationContext(), intent);
    }

}
