/*
 * Builds every view from the dialog_custom layout in the constructor and routes the three
 * clickable views to one OnDialogActionClickListener. The buttons never dismiss on their own;
 * closing, like every other reaction, is up to the listener. The listener may be set or replaced
 * at any time, since each click reads the field when it happens.
 */
package com.jaltato.xiaohacar.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.xiaohacar.R;

/** A dialog of a title, a message, an optional input and confirm / cancel buttons. */
public class CustomDialog extends Dialog {
    public interface OnDialogActionClickListener {
        void onCancelClick();

        void onConfirmClick();

        void onTextTitleClick();
    }

    private final TextView title;
    private final TextView message;
    protected final EditText input;
    private final Button confirm;
    private final Button cancel;
    private OnDialogActionClickListener listener;

    public CustomDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_custom);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
        input = findViewById(R.id.dialog_input);
        confirm = findViewById(R.id.dialog_confirm);
        cancel = findViewById(R.id.dialog_cancel);
        confirm.setOnClickListener(v -> {
            // Clicks before a listener is set are ignored.
            if (listener != null) listener.onConfirmClick();
        });
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancelClick();
        });
        title.setOnClickListener(v -> {
            if (listener != null) listener.onTextTitleClick();
        });
    }

    /** 1: a message under the title; 0: the title alone. */
    public void setMode(int mode) {
        // Any mode other than 1 hides the message.
        message.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    /** 2: confirm and cancel; 1: confirm alone. */
    public void setButtonMode(int mode) {
        // Any mode other than 2 hides cancel; confirm is always shown.
        cancel.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    }

    public void setInputEnabled(boolean enabled, String hint) {
        input.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The hint is set even when the field is hidden.
        input.setHint(hint);
    }

    public String getInputText() {
        // Returns an empty string when nothing was typed.
        return input.getText().toString();
    }

    public void setOnDialogActionClickListener(OnDialogActionClickListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }
}
