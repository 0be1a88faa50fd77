/*
 * Settings screen for the widget: it shows the stored text sizes, the two color choices and seven
 * day checkboxes, and writes them back when its button is pressed. Values live in the "mysettings"
 * preferences under the same keys UpdateService reads, so the two classes must keep key names and
 * meanings in step. onCreate fills the views from preferences, the spinner listeners keep the
 * chosen color positions in fields, and onClick saves everything, asks UpdateService to redraw all
 * instances and closes the screen.
 */
package ru.dalvenia.iyriy.datewidgetpro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.iuriy.dalvenia.datewidgetpro.R;

public class MainActivity extends AppCompatActivity {
    public SharedPreferences prefs;
    /**
     * Preference keys; UpdateService declares the same strings, and a change made here must be
     * made there too or the widget reads its defaults.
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
    /**
     * Text sizes are kept as the raw text of the fields, not as numbers.
     */
    String weekdayTextSize;
    String dayTextSize;
    String monthTextSize;
    /**
     * Spinner positions, stored as they are; UpdateService maps positions 0 to 8 onto border
     * colors, so the spinner entries must stay in that order.
     */
    int colorIndex;
    int weekendColorIndex;
    EditText weekdayTextSizeEdit;
    EditText dayTextSizeEdit;
    EditText monthTextSizeEdit;
    Spinner usualSpinner;
    Spinner weekendSpinner;
    TextView dayLabel1;
    TextView dayLabel2;
    TextView dayLabel3;
    TextView dayLabel4;
    TextView dayLabel5;
    TextView dayLabel6;
    TextView dayLabel7;
    CheckBox day1CheckBox;
    CheckBox day2CheckBox;
    CheckBox day3CheckBox;
    CheckBox day4CheckBox;
    CheckBox day5CheckBox;
    CheckBox day6CheckBox;
    CheckBox day7CheckBox;
    /**
     * Used only while loading; after onCreate the checkboxes themselves hold the state that
     * onClick saves.
     */
    boolean day1Checked;
    boolean day2Checked;
    boolean day3Checked;
    boolean day4Checked;
    boolean day5Checked;
    boolean day6Checked;
    boolean day7Checked;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the screen state, asks the service to redraw every instance, then leaves the screen.
     * Text sizes are stored as typed; UpdateService draws one that is no number at its default.
     */
    public void onClick(View view){
        SharedPreferences.Editor editor = prefs.edit();
        // String.valueOf turns the field's Editable into a plain String; a cleared field is saved
        // as empty text.
        weekdayTextSize = String.valueOf(weekdayTextSizeEdit.getText());
        dayTextSize = String.valueOf(dayTextSizeEdit.getText());
        monthTextSize = String.valueOf(monthTextSizeEdit.getText());

        // Each pair stores the box's current state, so a box unchecked since the last save is
        // written back as false rather than keeping its old true.
        if (day1CheckBox.isChecked()){
            editor.putBoolean(keyDay1Checked, true);
        } else editor.putBoolean(keyDay1Checked, false);
        if (day2CheckBox.isChecked()){
            editor.putBoolean(keyDay2Checked, true);
        } else editor.putBoolean(keyDay2Checked, false);
        if (day3CheckBox.isChecked()){
            editor.putBoolean(keyDay3Checked, true);
        } else editor.putBoolean(keyDay3Checked, false);
        if (day4CheckBox.isChecked()){
            editor.putBoolean(keyDay4Checked, true);
        } else editor.putBoolean(keyDay4Checked, false);
        if (day5CheckBox.isChecked()){
            editor.putBoolean(keyDay5Checked, true);
        } else editor.putBoolean(keyDay5Checked, false);
        if (day6CheckBox.isChecked()){
            editor.putBoolean(keyDay6Checked, true);
        } else editor.putBoolean(keyDay6Checked, false);
        if (day7CheckBox.isChecked()){
            editor.putBoolean(keyDay7Checked, true);
        } else editor.putBoolean(keyDay7Checked, false);

        editor.putString(keyWeekdayTextSize, weekdayTextSize);
        editor.putString(keyDayTextSize, dayTextSize);
        editor.putString(keyMonthTextSize, monthTextSize);
        // The color indexes come from the spinner listeners, or from the loaded values if the user
        // changed nothing.
        editor.putInt(keyColor, colorIndex);
        editor.putInt(keyColor2, weekendColorIndex);
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // the save must come before the service start below so the redraw uses the new values.
        editor.apply();


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), AppWidget.class);
        // Every placed instance is redrawn, not just one, since the settings apply to all of them.
        int [] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
        intent.setAction(UpdateService.ACTION_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        startService(intent);


        // Goes through the normal back handling, which finishes this screen.
        onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The file name must match the one UpdateService opens.
        prefs = getSharedPreferences("mysettings", Activity.MODE_PRIVATE);
        // Missing keys fall back to the default sizes from string resources, the same ones
        // UpdateService falls back to.
        weekdayTextSize=prefs.getString(keyWeekdayTextSize, getString(R.string.string_text_size_weekday));
        dayTextSize=prefs.getString(keyDayTextSize, getString(R.string.string_text_size_day));
        monthTextSize=prefs.getString(keyMonthTextSize, getString(R.string.string_text_size_month));
        // Index 0 is the first spinner entry, which UpdateService draws with the red border.
        colorIndex=prefs.getInt(keyColor, 0);
        weekendColorIndex=prefs.getInt(keyColor2, 0);

        weekdayTextSizeEdit = (EditText) findViewById(R.id.editTextWeekday);
        dayTextSizeEdit = (EditText) findViewById(R.id.editTextDay);
        monthTextSizeEdit = (EditText) findViewById(R.id.editTextMonth);
        weekdayTextSizeEdit.setText(weekdayTextSize);
        dayTextSizeEdit.setText(dayTextSize);
        monthTextSizeEdit.setText(monthTextSize);

        usualSpinner = (Spinner) findViewById(R.id.spinnerUsual);
        // The selection is set before the listener is attached; the listener may still fire once
        // for this initial position, which only stores the same value again.
        usualSpinner.setSelection(colorIndex);
        usualSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onNothingSelected(AdapterView<?> adapterView) {
            }

            public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the spinner's position, here equal to the position argument; it is saved
                // only when the button is pressed.
                colorIndex = usualSpinner.getSelectedItemPosition();
            }
        });

        weekendSpinner = (Spinner) findViewById(R.id.spinnerWeekend);
        weekendSpinner.setSelection(weekendColorIndex);
        weekendSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onNothingSelected(AdapterView<?> adapterView) {
            }

            public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                weekendColorIndex = weekendSpinner.getSelectedItemPosition();
            }
        });

        dayLabel1 = (TextView) findViewById(R.id.textViewDay1);
        dayLabel2 = (TextView) findViewById(R.id.textViewDay2);
        dayLabel3 = (TextView) findViewById(R.id.textViewDay3);
        dayLabel4 = (TextView) findViewById(R.id.textViewDay4);
        dayLabel5 = (TextView) findViewById(R.id.textViewDay5);
        dayLabel6 = (TextView) findViewById(R.id.textViewDay6);
        dayLabel7 = (TextView) findViewById(R.id.textViewDay7);
        day1CheckBox = (CheckBox) findViewById(R.id.checkBox1);
        day2CheckBox = (CheckBox) findViewById(R.id.checkBox2);
        day3CheckBox = (CheckBox) findViewById(R.id.checkBox3);
        day4CheckBox = (CheckBox) findViewById(R.id.checkBox4);
        day5CheckBox = (CheckBox) findViewById(R.id.checkBox5);
        day6CheckBox = (CheckBox) findViewById(R.id.checkBox6);
        day7CheckBox = (CheckBox) findViewById(R.id.checkBox7);
        // Labels and boxes 1 to 7 pair with keys DAY1 to DAY7, which UpdateService takes as Sunday
        // through Saturday.
        dayLabel1.setText(R.string.day1);
        dayLabel2.setText(R.string.day2);
        dayLabel3.setText(R.string.day3);
        dayLabel4.setText(R.string.day4);
        dayLabel5.setText(R.string.day5);
        dayLabel6.setText(R.string.day6);
        dayLabel7.setText(R.string.day7);


        // With nothing saved, no day is marked, so every day uses the usual color.
        day1Checked=prefs.getBoolean(keyDay1Checked,false);
        day2Checked=prefs.getBoolean(keyDay2Checked,false);
        day3Checked=prefs.getBoolean(keyDay3Checked,false);
        day4Checked=prefs.getBoolean(keyDay4Checked,false);
        day5Checked=prefs.getBoolean(keyDay5Checked,false);
        day6Checked=prefs.getBoolean(keyDay6Checked,false);
        day7Checked=prefs.getBoolean(keyDay7Checked,false);
        // Only true values are applied; a false one leaves the box as the layout sets it.
        if (day1Checked){day1CheckBox.setChecked(true);}
        if (day2Checked){day2CheckBox.setChecked(true);}
        if (day3Checked){day3CheckBox.setChecked(true);}
        if (day4Checked){day4CheckBox.setChecked(true);}
        if (day5Checked){day5CheckBox.setChecked(true);}
        if (day6Checked){day6CheckBox.setChecked(true);}
        if (day7Checked){day7CheckBox.setChecked(true);}

    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
