/*
 * Builder for a dialog with a single-line text field and an optional remember box. The listener
 * hears onFinish right after show, onInput when OK is pressed, and onClose on every dismissal,
 * including after OK or Cancel.
 */
package dialogs;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import de.mirezo.deliveries.R;

/**
 * Asks for one line of text, optionally with a "remember" box; OK hands the text to the listener.
 */
public final class InputDialog extends AlertDialog.Builder {

    public interface Listener {
        /**
         * The dialog is gone, whether answered or not.
         */
        void onClose();

        /**
         * The dialog is shown and waits for input.
         */
        void onFinish();

        void onInput(String input, boolean remember);
    }

    /**
     * Public, so code outside the builder can read or change the field after show.
     */
    public final EditText input;
    private final Listener listener;

    public InputDialog(final Context context, final Listener listener, final String preset, final boolean showRemember) {
        super(context);
        this.listener = listener;
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        input.setSingleLine();
        input.setText(preset);
        layout.addView(input);
        final CheckBox remember = new CheckBox(context);
        remember.setText(R.string.RememberAnswer);
        // A non-null preset, even an empty one, starts the box checked.
        remember.setChecked(preset != null);
        if (showRemember) layout.addView(remember);
        setView(layout);
        // remember counts only when the box is shown, so a hidden box that starts checked never
        // reports true.
        setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onInput(input.getText().toString(), showRemember && remember.isChecked()));
        setNegativeButton(android.R.string.cancel, null);
        setOnDismissListener(dialog -> listener.onClose());
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();
        // onFinish follows super.show, so the dialog already exists when the listener runs.
        listener.onFinish();
        return dialog;
    }
}
