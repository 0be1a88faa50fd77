/*
 * Robolectric tests that drive the settings screen, the widget provider and the update service,
 * then check what each leaves behind in preferences, widget views, started services and scheduled
 * alarms. The fields hold shadows of one application, so started services, widgets and alarms are
 * shared within a test. Most tests first place two widgets through placeWidgets, act, and then pop
 * the service intent that action started with assertUpdateStarted. Settings are written with
 * commit before an activity or service is built, so that component reads them when it starts.
 */
package ru.dalvenia.iyriy.datewidgetpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import ru.iuriy.dalvenia.datewidgetpro.R;

@RunWith(RobolectricTestRunner.class)
public class DateWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every service and activity the app starts, and hands them back in order through
     * getNextStartedService and getNextStartedActivity, removing each one as it is read.
     */
    private final ShadowApplication started = shadowOf(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    /**
     * Index day - 1 holds the box for day 1 to 7, matching Calendar.DAY_OF_WEEK where Sunday is 1,
     * as the Sunday and Saturday labels checked later confirm.
     */
    private final int[] dayCheckBoxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4,
            R.id.checkBox5, R.id.checkBox6, R.id.checkBox7};
    /**
     * Read once, when the test object is built, and used to form the key of today's checkbox.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    /** Places widgets; their own ENABLED and UPDATE broadcasts start the service, which is forgotten. */
    private int[] placeWidgets() {
        int[] ids = widgets.createWidgets(AppWidget.class, R.layout.widget, 2);
        // Without this, assertUpdateStarted would read the intent caused by placement instead of
        // the one caused by the test's own action.
        started.clearStartedServices();
        return ids;
    }

    private void assertUpdateStarted(int[] ids) {
        // Consumes one queued intent, so a second call checks a second start; if nothing was
        // started the intent is null and the next line fails.
        Intent intent = started.getNextStartedService();
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
        assertEquals(UpdateService.ACTION_UPDATE, intent.getAction());
        assertArrayEquals(ids, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    /**
     * Colors are stored as spinner positions, and only today's checkbox key is written, so the
     * other six days keep whatever they held before.
     */
    private void storeSettings(int usualColor, int weekendColor, boolean todayTicked) {
        prefs.edit().putString("KEY_TEXT_SIZE_WEEKDAY", "21").putString("KEY_TEXT_SIZE_DAY", "33")
                .putString("KEY_TEXT_SIZE_MONTH", "12").putInt("KEY_COLOR", usualColor)
                .putInt("KEY_COLOR2", weekendColor).putBoolean("KEY_CHECKBOX_DAY" + today, todayTicked).commit();
    }

    private void runService(Intent intent) {
        // Calls onStartCommand directly with flags 0 and startId 1 on a freshly created service,
        // so a null intent can be passed to mimic a system restart.
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(intent, 0, 1);
    }

    private static Intent updateIntent(int[] ids) {
        return new Intent(UpdateService.ACTION_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int spinner(MainActivity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void settingsScreenShowsDefaultsThenStoredValues() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(app.getString(R.string.string_text_size_weekday), text(activity, R.id.editTextWeekday));
        assertEquals(app.getString(R.string.string_text_size_day), text(activity, R.id.editTextDay));
        assertEquals(app.getString(R.string.string_text_size_month), text(activity, R.id.editTextMonth));
        Spinner usual = (Spinner) activity.findViewById(R.id.spinnerUsual);
        String[] colors = {"Red", "Blue", "Orange", "Pink", "Purple", "Green", "Yellow", "Grey", "Black"};
        assertEquals(colors.length, usual.getCount());
        for (int i = 0; i < colors.length; i++) {
            assertEquals(colors[i], usual.getItemAtPosition(i));
        }
        assertEquals(0, usual.getSelectedItemPosition());
        assertEquals(0, spinner(activity, R.id.spinnerWeekend));
        assertEquals("Sunday", text(activity, R.id.textViewDay1));
        assertEquals("Saturday", text(activity, R.id.textViewDay7));
        for (int id : dayCheckBoxes) {
            assertFalse(((CheckBox) activity.findViewById(id)).isChecked());
        }

        storeSettings(3, 8, true);
        // A new activity is built because the first one read preferences only while it was being
        // set up.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("21", text(activity, R.id.editTextWeekday));
        assertEquals("33", text(activity, R.id.editTextDay));
        assertEquals("12", text(activity, R.id.editTextMonth));
        assertEquals(3, spinner(activity, R.id.spinnerUsual));
        assertEquals(8, spinner(activity, R.id.spinnerWeekend));
        // Only today's box is ticked, because storeSettings wrote no other day.
        for (int day = 1; day <= 7; day++) {
            assertEquals(day == today, ((CheckBox) activity.findViewById(dayCheckBoxes[day - 1])).isChecked());
        }
    }

    @Test
    public void saveStoresSettingsRedrawsWidgetsAndCloses() {
        int[] ids = placeWidgets();
        // Day 2 starts ticked and the weekend color starts at 4, so the test shows that unticking
        // is saved and that an untouched spinner saves its loaded value.
        prefs.edit().putBoolean("KEY_CHECKBOX_DAY2", true).putInt("KEY_COLOR2", 4).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((TextView) activity.findViewById(R.id.editTextWeekday)).setText("18");
        ((TextView) activity.findViewById(R.id.editTextDay)).setText("50");
        ((TextView) activity.findViewById(R.id.editTextMonth)).setText("11");
        ((Spinner) activity.findViewById(R.id.spinnerUsual)).setSelection(6);
        // Runs the work queued on the main looper, so the spinner change has settled before
        // saving.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.checkBox2)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.checkBox7)).setChecked(true);
        // The save control is taken as the last child of the checkboxes' parent, so this depends
        // on the layout order.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.checkBox7).getParent();
        list.getChildAt(list.getChildCount() - 1).performClick();

        assertEquals("18", prefs.getString("KEY_TEXT_SIZE_WEEKDAY", null));
        assertEquals("50", prefs.getString("KEY_TEXT_SIZE_DAY", null));
        assertEquals("11", prefs.getString("KEY_TEXT_SIZE_MONTH", null));
        assertEquals(6, prefs.getInt("KEY_COLOR", -1));
        assertEquals(4, prefs.getInt("KEY_COLOR2", -1));
        for (int day = 1; day <= 7; day++) {
            // The default is true, so days 1 to 6 pass only if false was written for each of them.
            assertEquals(day == 7, prefs.getBoolean("KEY_CHECKBOX_DAY" + day, true));
        }
        assertUpdateStarted(ids);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastToWidgetStartsUpdateForEveryPlacedWidget() {
        int[] ids = placeWidgets();
        // The explicit component sends the update broadcast straight to AppWidget, and idling the
        // looper delivers it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, AppWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertUpdateStarted(ids);
    }

    @Test
    public void updateDrawsEachWidgetFromSettings() {
        int[] ids = placeWidgets();
        storeSettings(1, 5, true);
        // The click intent's time is checked against this window, so it must be taken during the
        // update run.
        long before = System.currentTimeMillis();
        runService(updateIntent(ids));
        long after = System.currentTimeMillis();
        // Pixels per one sp; getTextSize returns pixels, so a stored size of 21 is expected as 21
        // * sp.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, app.getResources().getDisplayMetrics());
        for (int id : ids) {
            View widget = widgets.getViewFor(id);
            assertEquals(21 * sp, ((TextView) widget.findViewById(R.id.dateTextWeekday)).getTextSize(), 0.01);
            assertEquals(33 * sp, ((TextView) widget.findViewById(R.id.dateTextDay)).getTextSize(), 0.01);
            assertEquals(12 * sp, ((TextView) widget.findViewById(R.id.dateTextMonth)).getTextSize(), 0.01);
            // With today ticked the weekend color applies: position 5 is Green in the spinner
            // list, so the border is border_green.
            assertEquals(R.drawable.border_green, shadowOf(widget.findViewById(R.id.dateTextWeekday).getBackground()).getCreatedFromResId());
        }

        widgets.getViewFor(ids[0]).findViewById(R.id.root).performClick();
        Intent calendar = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        String prefix = "content://com.android.calendar/time/";
        assertTrue(calendar.getDataString().startsWith(prefix));
        long time = Long.parseLong(calendar.getDataString().substring(prefix.length()));
        assertTrue(time >= before && time <= after);

        storeSettings(1, 5, false);
        // An empty size and a decimal size test the fallback and float parsing.
        prefs.edit().putString("KEY_TEXT_SIZE_WEEKDAY", "").putString("KEY_TEXT_SIZE_DAY", "12.5").commit();
        runService(updateIntent(ids));
        View widget = widgets.getViewFor(ids[1]);
        // With today unticked the usual color, position 1 (Blue), applies instead.
        assertEquals(R.drawable.border_blue, shadowOf(widget.findViewById(R.id.dateTextWeekday).getBackground()).getCreatedFromResId());
        // The empty weekday size falls back to 16 sp.
        assertEquals(16 * sp, ((TextView) widget.findViewById(R.id.dateTextWeekday)).getTextSize(), 0.01);
        assertEquals(12.5f * sp, ((TextView) widget.findViewById(R.id.dateTextDay)).getTextSize(), 0.01);
    }

    @Test
    public void startSetsDailyAlarmFromNextMidnightThatRedrawsWidgets() {
        int[] ids = placeWidgets();
        // Next local midnight, for example 15:30 on one day gives 00:00:00.000 of the day after.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        // The service runs after midnight is computed, so up to 1000 ms of delay is allowed below.
        runService(updateIntent(ids));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Repeats every day on the wall clock and wakes the device.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long late = alarm.getTriggerAtMs() - midnight.getTimeInMillis();
        assertTrue("trigger " + late + " ms after midnight", late >= 0 && late < 1000);

        // Scheduling the alarm starts no service by itself; only firing it does.
        assertNull(started.getNextStartedService());
        alarms.fireAlarm(alarm);
        assertUpdateStarted(ids);
    }

    @Test
    public void startWithoutIntentOrActionSetsAlarmAndAsksForUpdate() {
        int[] ids = placeWidgets();
        storeSettings(2, 2, true);
        // A null intent still schedules the alarm and starts an update carrying every placed
        // widget id.
        runService(null);
        assertNotNull(alarms.getNextScheduledAlarm());
        assertUpdateStarted(ids);
        runService(new Intent());
        assertNotNull(alarms.getNextScheduledAlarm());
        for (int id : ids) {
            // No background is set, so the service did not draw the widgets itself even though
            // settings were stored.
            assertNull(widgets.getViewFor(id).findViewById(R.id.dateTextWeekday).getBackground());
        }
    }
}
