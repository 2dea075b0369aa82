/*
 * Edits a reminder's title, date, time and yearly flag. onCreate fills the widgets from the
 * incoming extras, and the OK button reads them back into a Calendar and returns them as the
 * result. Without a reminder_time extra the pickers start at the current moment.
 */
package bys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import bys.R;

/**
 * Lets the user pick the reminder's title, date and time and whether it repeats every year.
 * Receives and returns reminder_title (String), reminder_type (0 once, 1 yearly) and
 * reminder_time (epoch ms).
 */
public class DateAndTimePickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_time_picker);
        final EditText titleEdit = (EditText) findViewById(R.id.reminder_title_edit);
        final DatePicker datePicker = (DatePicker) findViewById(R.id.reminder_date);
        final TimePicker timePicker = (TimePicker) findViewById(R.id.reminder_clock);
        final CheckBox yearlyBox = (CheckBox) findViewById(R.id.reminder_yearly);

        Intent intent = getIntent();
        Calendar calendar = Calendar.getInstance();
        // The current time doubles as the default, so an intent without reminder_time opens on
        // now.
        calendar.setTimeInMillis(intent.getLongExtra("reminder_time", calendar.getTimeInMillis()));
        titleEdit.setText(intent.getStringExtra("reminder_title"));
        // Only type 1 ticks the box; any other value, including an absent extra (read as 0), means
        // once.
        yearlyBox.setChecked(intent.getIntExtra("reminder_type", 0) == 1);
        // DatePicker months are zero-based like Calendar.MONTH, so the value passes straight
        // through.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        findViewById(R.id.reminder_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                // A fresh Calendar uses the device time zone; seconds are set to 0 here and
                // milliseconds on the next line, so the returned time always falls on a whole
                // minute, e.g. a pick of 9:30 yields a stamp at 9:30:00.000.
                chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                chosen.set(Calendar.MILLISECOND, 0);
                Intent result = new Intent();
                result.putExtra("reminder_time", chosen.getTimeInMillis());
                result.putExtra("reminder_type", yearlyBox.isChecked() ? 1 : 0);
                result.putExtra("reminder_title", titleEdit.getText().toString());
                // The result uses the same three extra keys that onCreate reads, so a caller can
                // pass it straight back in for another edit.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
