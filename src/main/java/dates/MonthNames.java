/*
 * Formats dates with fixed English month abbreviations, whatever the device locale: a Calendar
 * becomes a full date and time, and a yyyy-MM-dd string becomes a day and month.
 */
package dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Short English month names and the date labels built from them.
 */
public class MonthNames {
    public static final String[] names = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** A moment as "25 Dec 2024, 09:30". */
    public static String formatDate(Calendar calendar) {
        // Calendar.MONTH is zero-based and matches the array index; Locale.US keeps the digits
        // ASCII. The day is not padded, while hours and minutes are padded to two digits.
        return String.format(Locale.US, "%d %s %d, %02d:%02d", calendar.get(Calendar.DAY_OF_MONTH),
                names[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /** A yyyy-MM-dd date as "25 Dec"; text that is no such date comes back as it is. */
    public static String formatDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Parsing and the Calendar both use the default time zone, so the day read back is the
            // day in the text; text with month 03 and day 07 gives "7 Mar".
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
        return calendar.get(Calendar.DAY_OF_MONTH) + " " + names[calendar.get(Calendar.MONTH)];
    }
}
