/*
 * Inflates custom_dialog without the window's own title bar and routes its three taps to one
 * optional listener; the text setters fill in the views after construction.
 */
package com.jaltato.tenglingcar.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.tenglingcar.R;

/**
 * A dialog with a title, a message, a confirm and a cancel button. Both buttons tell the listener
 * and close the dialog; a tap on the title tells the listener only.
 */
public class CustomDialog extends Dialog {

    private final TextView titleText;
    private final TextView messageText;
    private final Button confirmButton;
    private final Button cancelButton;
    private OnDialogActionClickListener listener;

    public CustomDialog(Context context) {
        super(context);
        // Has to come before setContentView, since a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        titleText = findViewById(R.id.dialog_title);
        messageText = findViewById(R.id.dialog_message);
        confirmButton = findViewById(R.id.dialog_confirm);
        cancelButton = findViewById(R.id.dialog_cancel);
        // The listener is read at tap time, so it may be set or changed after construction; with
        // none set, the buttons still close the dialog.
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirmClick();
            }
            // dismiss runs after the callback, so the listener still sees the dialog showing.
            dismiss();
        });
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelClick();
            }
            dismiss();
        });
        titleText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTextTitleClick();
            }
        });
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setMessageText(String text) {
        messageText.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null silences the callbacks while
     * the buttons still dismiss.
     */
    public void setOnDialogActionClickListener(OnDialogActionClickListener listener) {
        this.listener = listener;
    }

    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onTextTitleClick();
    }
}
