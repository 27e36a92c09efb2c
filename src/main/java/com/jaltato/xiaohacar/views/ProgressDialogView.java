/*
 * A progress dialog built from dialog_progress: the caller sets the title, pushes progress through
 * setProgressState, shows or hides the one button with setButtonText, and hears its presses
 * through the listener, together with the static buttonType.
 */
package com.jaltato.xiaohacar.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltato.xiaohacar.R;

/** The firmware update's dialog: a title, its progress and one button. */
public class ProgressDialogView extends Dialog {
    /** What the button stands for; its listener hears it. */
    public static int buttonType;

    public interface ClickListenerInterface {
        void doClick(int buttonType, String text);
    }

    private final TextView title;
    private final ProgressBar bar;
    private final TextView text;
    private final Button button;
    private ClickListenerInterface listener;

    public ProgressDialogView(Context context) {
        super(context);
        setContentView(R.layout.dialog_progress);
        // Back and outside touches can't close it, and a button press only calls the listener, so
        // the listener has to dismiss it.
        setCancelable(false);
        title = findViewById(R.id.progress_title);
        bar = findViewById(R.id.progress_bar);
        text = findViewById(R.id.progress_text);
        button = findViewById(R.id.progress_button);
        // The listener, buttonType and the label are read at press time, so all may change after
        // construction; with no listener a press does nothing.
        button.setOnClickListener(v -> {
            if (listener != null) listener.doClick(buttonType, button.getText().toString());
        });
    }

    public void setTitleText(String title) {
        this.title.setText(title);
    }

    /** state >= 0: a percent; -1 busy; -2 ready; -3 done; -4 error, with msg. */
    public void setProgressState(int state, String msg) {
        // Traces: 45 shows the bar at 45 and 45%; -3 fills it and shows 100%; -2 hides it and
        // shows the fixed ready text; -1 runs it indeterminate and shows msg, as -4 does with the
        // bar hidden and any other negative does with it shown.
        bar.setVisibility(state == -2 || state == -4 ? View.GONE : View.VISIBLE);
        bar.setIndeterminate(state == -1);
        if (state >= 0) {
            bar.setProgress(state);
            text.setText(state + "%");
        } else if (state == -2) {
            text.setText("准备就绪");
        } else if (state == -3) {
            bar.setProgress(100);
            text.setText("100%");
        } else {
            text.setText(msg);
        }
    }

    /** null hides the button. */
    public void setButtonText(String text) {
        // setText(null) leaves the hidden button empty; its click handler stays in place.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setText(text);
    }

    public void setClickListener(ClickListenerInterface listener) {
        this.listener = listener;
    }
}
