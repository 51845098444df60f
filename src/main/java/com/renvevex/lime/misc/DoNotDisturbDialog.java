/*
 * Lets the user pick how many hours to be unavailable for calls and type an optional message. Both
 * are built in code as a radio group and a text field. On OK, the checked button's id is turned
 * into minutes and passed to HLClient with the trimmed message. A failure is only logged. Cancel
 * just closes the dialog.
 */
package com.renvevex.lime.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;

import timber.log.Timber;

/**
 * Lets the user be unavailable for calls for a chosen time, with an optional message that callers
 * are shown. It builds its own content: a choice of durations and a message field.
 */
public class DoNotDisturbDialog extends AlertDialog {
    private static final int[] DURATION_HOURS = {1, 2, 4, 8};

    public DoNotDisturbDialog(Activity activity) {
        super(activity);
        setTitle(R.string.do_not_disturb_title);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                activity.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24 dp at the sides, half of that on top and none at the bottom, above the button row.
        content.setPadding(padding, padding / 2, padding, 0);

        final RadioGroup durations = new RadioGroup(activity);
        for (int hours : DURATION_HOURS) {
            RadioButton button = new RadioButton(activity);
            // The hour counts are positive and distinct, so they can serve as view ids.
            button.setId(hours);
            // The plural resource picks its wording by the count, and the same count fills its
            // placeholder.
            button.setText(activity.getResources().getQuantityString(R.plurals.do_not_disturb_hours, hours, hours));
            durations.addView(button);
        }
        // One hour is checked from the start. A radio group cannot be cleared by tapping, so at OK
        // the checked id is always one of the hour counts.
        durations.check(DURATION_HOURS[0]);
        content.addView(durations);

        final EditText message = new EditText(activity);
        message.setHint(R.string.do_not_disturb_message_hint);
        content.addView(message);
        setView(content);

        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> {
            // The radio buttons' ids are their hours.
            int minutes = durations.getCheckedRadioButtonId() * 60;
            // For example, 4 hours becomes 240 minutes. Trimming turns a message of only spaces
            // into an empty string.
            HLClient.getInstance().setUserUnavailable(minutes, message.getText().toString().trim())
                    .fail(error -> Timber.e(error, "could not set the user unavailable"));
        });
        // With a null listener the button only dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }
}
