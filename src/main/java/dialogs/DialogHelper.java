/*
 * Thin wrappers over AlertDialog.Builder for the app's dialog kinds: a view alone, a titled
 * message, a confirm or cancel question, and a titled view with two buttons. Each method builds,
 * shows and returns the dialog in one call, so callers can dismiss it later.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds and shows the app's alert dialogs. Every method returns the dialog it showed.
 */
public class DialogHelper {

    /**
     * A dialog that holds the given view. An empty button text gives a dialog without buttons.
     */
    public static AlertDialog show(Context context, View view, DialogInterface.OnClickListener listener, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        // buttonText is read directly, so it must not be null.
        if (!buttonText.isEmpty()) {
            builder.setPositiveButton(buttonText, listener);
        }
        return builder.show();
    }

    /**
     * A titled message with an OK button; an icon id of 0 shows no icon.
     */
    public static AlertDialog show(Context context, String title, String message, int iconId, DialogInterface.OnClickListener listener) {
        // The same listener receives the OK click; closing the dialog by any other means does not
        // call it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconId)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * Asks the question; the listener runs only on OK.
     */
    public static AlertDialog showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        // Cancel has no listener and only dismisses, since AlertDialog closes the dialog after a
        // button's listener runs.
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A titled dialog that holds the view; the listener runs only on the positive button.
     */
    public static AlertDialog showViewDialog(Context context, String title, View view, String positiveText, String negativeText, DialogInterface.OnClickListener onPositive) {
        // The negative button likewise only dismisses, and both button texts are shown exactly as
        // given.
        return new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(positiveText, onPositive)
                .setNegativeButton(negativeText, null).show();
    }
}
