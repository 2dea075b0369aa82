/*
 * Finds case-insensitive matches of a query at word starts and uses them both as a yes/no search
 * filter and to bold every match in a TextView. Both public methods go through nextMatch, which
 * scans forward from a given offset and returns the next accepted index or -1.
 */
package text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Search matching: a query matches a text when a word of the text starts with it, ignoring case.
 */
public class TextMatcher {

    /** True when the query is empty or some word of the text starts with it. */
    public static boolean matches(String text, String query) {
        // An empty or null query makes nextMatch return 0, so such a query always matches.
        return nextMatch(text, query, 0) >= 0;
    }

    /** Sets the text on the view with every match of the query in bold. */
    public static void highlight(TextView view, String text, String query) {
        SpannableString spannable = new SpannableString(text);
        if (query != null && !query.isEmpty()) {
            int start = nextMatch(text, query, 0);
            while (start >= 0) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming after the end of the match keeps the bold spans from overlapping.
                start = nextMatch(text, query, start + query.length());
            }
        }
        view.setText(spannable);
    }

    private static int nextMatch(String text, String query, int from) {
        if (query == null || query.isEmpty()) {
            return 0;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        int start = lowerText.indexOf(lowerQuery, from);
        // A hit is skipped while the character before it is a letter or digit; a hit at index 0
        // has no such character. For "Happy birthday" and "day", the hit at 11 follows 'h', the
        // next search from 12 finds nothing, so the result is -1.
        while (start > 0 && Character.isLetterOrDigit(lowerText.charAt(start - 1))) {
            start = lowerText.indexOf(lowerQuery, start + 1);
        }
        return start;
    }
}
