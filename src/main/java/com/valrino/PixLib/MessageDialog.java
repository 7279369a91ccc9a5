/*
 * Builds a dialog with no window title whose content is a vertical layout of title, message and a
 * trailing row of buttons, all made in code. Buttons are appended in call order; each one calls
 * its listener with this dialog and a DialogInterface button code, then dismisses the dialog.
 * applyLayout restyles only the buttons already added, so it belongs after the last addButton. The
 * width from setWidth is applied in show.
 */
package com.valrino.PixLib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dialog with a title, a message and a row of buttons, built in code. */
public class MessageDialog extends Dialog {
    private final LinearLayout buttonRow;
    private final TextView titleView;
    private final TextView messageView;
    private Button primaryButton;
    private int width;

    public MessageDialog(Context context) {
        super(context);
        // requestWindowFeature has to come before setContentView, which the constructor calls
        // last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, for example 32 at density 2, used for the outer padding and for the gap
        // above and below the message.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        messageView = new TextView(context);
        messageView.setPadding(0, pad, 0, pad);
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // END puts the buttons at the trailing edge, on the right in left-to-right layouts.
        buttonRow.setGravity(Gravity.END);
        layout.addView(titleView);
        layout.addView(messageView);
        layout.addView(buttonRow);
        setContentView(layout);
    }

    /** Sets the background colour of the dialog. */
    public void setBackgroundColor(int bgColour) {
        getWindow().setBackgroundDrawable(new ColorDrawable(bgColour));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void addButton(String text, DialogInterface.OnClickListener listener) {
        // Ordinary buttons all report BUTTON_NEGATIVE, so a listener cannot tell them apart by the
        // code.
        addButton(text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    public void addPrimaryButton(String text, DialogInterface.OnClickListener listener) {
        // Only the last primary button added is kept for getPrimaryButton.
        primaryButton = addButton(text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    private Button addButton(String text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss; with a null listener the button only
                // dismisses.
                if (listener != null) listener.onClick(MessageDialog.this, which);
                dismiss();
            }
        });
        buttonRow.addView(button);
        return button;
    }

    public void setWidth(int px) {
        width = px;
    }

    /** equalButtons shares the row width among the buttons; centered centres title and message. */
    public void applyLayout(boolean equalButtons, boolean centered) {
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            View button = buttonRow.getChildAt(i);
            // Width 0 with weight 1 splits the row width evenly among the buttons.
            button.setLayoutParams(equalButtons
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int gravity = centered ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        titleView.setGravity(gravity);
        messageView.setGravity(gravity);
    }

    @Override
    public void show() {
        super.show();
        if (width > 0) {
            // Set after super.show; a width of 0 or less keeps the window's default width.
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }
}
