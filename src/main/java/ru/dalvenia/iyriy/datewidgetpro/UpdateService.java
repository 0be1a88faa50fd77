/*
 * Draws the widget and schedules its own daily redraw. Each start recomputes the next midnight and
 * sets a repeating daily alarm that starts this service with the update action; a start without
 * that action also starts the service once more with it. An update start rebuilds the views for
 * each id in the intent: a click target that opens the calendar, a border color for the weekday
 * text chosen from today's day of week and the saved day flags, and three text sizes, all read
 * from the preferences MainActivity writes.
 */
package ru.dalvenia.iyriy.datewidgetpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import ru.iuriy.dalvenia.datewidgetpro.R;

public class UpdateService extends Service {
    /**
     * The action that asks for a redraw; AppWidget, MainActivity and the alarm all send it with
     * the widget ids as an extra.
     */
    public final static String ACTION_UPDATE = "ru.iuriy.dalvenia.datewidget.ACTION_UPDATE";
    public SharedPreferences prefs;
    /**
     * Keys and file name must match those MainActivity writes.
     */
    final String keyWeekdayTextSize="KEY_TEXT_SIZE_WEEKDAY";
    final String keyDayTextSize="KEY_TEXT_SIZE_DAY";
    final String keyMonthTextSize="KEY_TEXT_SIZE_MONTH";
    final String keyColor="KEY_COLOR";
    final String keyColor2="KEY_COLOR2";
    final String keyDay1Checked="KEY_CHECKBOX_DAY1";
    final String keyDay2Checked="KEY_CHECKBOX_DAY2";
    final String keyDay3Checked="KEY_CHECKBOX_DAY3";
    final String keyDay4Checked="KEY_CHECKBOX_DAY4";
    final String keyDay5Checked="KEY_CHECKBOX_DAY5";
    final String keyDay6Checked="KEY_CHECKBOX_DAY6";
    final String keyDay7Checked="KEY_CHECKBOX_DAY7";
    String weekdayTextSize;
    String dayTextSize;
    String monthTextSize;
    int colorIndex;
    int weekendColorIndex;
    /**
     * Spinner index chosen for today, either the usual one or the weekend one.
     */
    int todayColor;
    boolean day1Checked;
    boolean day2Checked;
    boolean day3Checked;
    boolean day4Checked;
    boolean day5Checked;
    boolean day6Checked;
    boolean day7Checked;



    /**
     * Returning null means the service cannot be bound and is used only through startService.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Date now = new Date();
        // Finds the next midnight: for a start at 15:20:07 the fields give 00:00:00 today, which
        // lies before now, so one day is added; milliseconds are kept from now.
        Calendar midnight = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        current.setTime(now);
        midnight.setTime(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        if(midnight.before(current)) {
            midnight.add(Calendar.DAY_OF_MONTH, 1);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), AppWidget.class);
        // The alarm and the self start carry the ids of all instances known at this moment.
        int [] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        Intent updateIntent = new Intent(getApplicationContext(), UpdateService.class);
        updateIntent.setAction(UpdateService.ACTION_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        // Only a start without the update action asks for a redraw, so an update does not start
        // itself again.
        if (intent == null || !ACTION_UPDATE.equals(intent.getAction())) {
            startService(updateIntent);
        }
        // The same component, action and request code yield the same PendingIntent on every call,
        // so setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, updateIntent, 0);
        // RTC_WAKEUP counts wall-clock time and wakes the device; the first run is at the computed
        // midnight, then about once a day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // A null intent comes from a restart by the system; the alarm and an update start were
        // still set up above, but this call draws nothing itself.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals(ACTION_UPDATE)) {
            // Each id gets a fresh RemoteViews, so anything not set below takes the layout's own
            // value.
            for (int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);

                // a click on the widget opens the calendar at the current time

                long nowMillis = System.currentTimeMillis();
                // Builds the calendar time URI, the provider's content URI with "time" and the
                // millis appended; the time is fixed when the widget is drawn, not when it is
                // clicked.
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, nowMillis);

                // Request code 0 and flags 0 for every instance, so all instances share this click
                // target.
                PendingIntent calendarPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(Intent.ACTION_VIEW)
                                .setData(builder.build()),
                        0);

                remoteViews.setOnClickPendingIntent(R.id.root, calendarPendingIntent);

                //get the preferences from the MainActivity

                prefs=getSharedPreferences("mysettings", Activity.MODE_PRIVATE);
                // Read anew for every id, so all instances get the same values.
                weekdayTextSize=prefs.getString(keyWeekdayTextSize, getString(R.string.string_text_size_weekday));
                dayTextSize=prefs.getString(keyDayTextSize, getString(R.string.string_text_size_day));
                monthTextSize=prefs.getString(keyMonthTextSize, getString(R.string.string_text_size_month));
                colorIndex=prefs.getInt(keyColor, 0);
                weekendColorIndex=prefs.getInt(keyColor2, 0);
                day1Checked=prefs.getBoolean(keyDay1Checked,false);
                day2Checked=prefs.getBoolean(keyDay2Checked,false);
                day3Checked=prefs.getBoolean(keyDay3Checked,false);
                day4Checked=prefs.getBoolean(keyDay4Checked,false);
                day5Checked=prefs.getBoolean(keyDay5Checked,false);
                day6Checked=prefs.getBoolean(keyDay6Checked,false);
                day7Checked=prefs.getBoolean(keyDay7Checked,false);

                Calendar calendar = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and flags day1 to day7
                // follow that order: on a Saturday with day7Checked true, todayColor takes the
                // weekend index.
                int currentWeekDayNumber = calendar.get(Calendar.DAY_OF_WEEK);
                switch(currentWeekDayNumber){
                    case Calendar.SUNDAY:
                        if(day1Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.MONDAY:
                        if(day2Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.TUESDAY:
                        if(day3Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.WEDNESDAY:
                        if(day4Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.THURSDAY:
                        if(day5Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.FRIDAY:
                        if(day6Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                    case Calendar.SATURDAY:
                        if(day7Checked) {todayColor=weekendColorIndex;} else todayColor=colorIndex;
                        break;
                }

                // The index is the spinner position saved by MainActivity, for example 1 gives the
                // blue border; a value outside 0 to 8 sets no background.
                switch (todayColor){
                    case 0:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_red);
                        break;
                    case 1:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_blue);
                        break;
                    case 2:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_orange);
                        break;
                    case 3:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_pink);
                        break;
                    case 4:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_purple);
                        break;
                    case 5:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_green);
                        break;
                    case 6:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_yellow);
                        break;
                    case 7:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_grey);
                        break;
                    case 8:
                        remoteViews.setInt(R.id.dateTextWeekday, "setBackgroundResource", R.drawable.border_black);
                        break;

                }

                // The values are sp units, so "14" gives 14sp, scaled by the user's font setting.
                float newWeekdayTextSize = textSize(weekdayTextSize, R.string.string_text_size_weekday);
                // Each stored string is parsed on its own, so one bad field falls back to its
                // default without affecting the others.
                float newDayTextSize = textSize(dayTextSize, R.string.string_text_size_day);
                float newMonthTextSize = textSize(monthTextSize, R.string.string_text_size_month);
                remoteViews.setTextViewTextSize(R.id.dateTextWeekday, TypedValue.COMPLEX_UNIT_SP, newWeekdayTextSize);
                remoteViews.setTextViewTextSize(R.id.dateTextDay, TypedValue.COMPLEX_UNIT_SP, newDayTextSize);
                remoteViews.setTextViewTextSize(R.id.dateTextMonth, TypedValue.COMPLEX_UNIT_SP, newMonthTextSize);

                // push the updated views to the widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

        }

        // Every path that reaches here returns the default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads a stored text size such as "14" or "12.5"; text that is no number, such as a cleared
     * field, gives the default size.
     */
    private float textSize(String value, int defaultId) {
        try {
            // Float.valueOf trims surrounding spaces, so " 14 " also parses as 14.
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            // The default resource string must itself parse, or this throws NumberFormatException
            // out of the draw.
            return Float.valueOf(getString(defaultId));
        }
    }
}
