/*
 * Keeps every placed instance of the widget redrawn by handing the work to UpdateService. Any
 * broadcast the provider gets, not only update requests, ends in onUpdate after the default
 * handling, and onUpdate starts the service with the ids of all instances.
 */
package ru.dalvenia.iyriy.datewidgetpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidget extends AppWidgetProvider {
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName appWidget = new ComponentName(context, AppWidget.class);
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(appWidget));
    }

    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
        // The passed ids are ignored and all instances are looked up again, so one service start
        // redraws each of them.
        int [] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
        Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
        intent.setAction(UpdateService.ACTION_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(intent);
    }
}
