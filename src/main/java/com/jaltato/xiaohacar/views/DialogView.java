/*
 * A one-input prompt built on CustomDialog: the constructor switches the input on, the two setters
 * pass hint and input type to the inherited input view, and setClickListener folds the base
 * dialog's confirm and cancel callbacks into one doClick call.
 */
package com.jaltato.xiaohacar.views;

import android.content.Context;

/** A title, one input and confirm / cancel; the listener hears 0 and the text on confirm, 1 on cancel. */
public class DialogView extends CustomDialog {
    public interface ClickListenerInterface {
        void doClick(int button, String text);
    }

    public DialogView(Context context) {
        super(context);
        setMode(0);
        setInputEnabled(true, null);
    }

    public void setHintText(String hint) {
        input.setHint(hint);
    }

    public void setInputType(int type) {
        input.setInputType(type);
    }

    public void setClickListener(ClickListenerInterface listener) {
        // Both buttons dismiss before calling back, and both pass the current input, so even a
        // cancel can read the text; the listener is called without a null check.
        setOnDialogActionClickListener(new OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                dismiss();
                listener.doClick(1, getInputText());
            }

            @Override
            public void onConfirmClick() {
                dismiss();
                listener.doClick(0, getInputText());
            }

            @Override
            public void onTextTitleClick() {
            }
        });
    }
}
