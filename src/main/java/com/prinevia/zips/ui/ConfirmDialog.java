/*
 * Collects the settings for a modal dialog through setters, then inflates a layout and builds and
 * shows an AlertDialog from them in showDialog. Settings are read only at show time, so they must
 * be set before showConfirmDialog or showDialog is called. The dialog that was shown is kept so
 * dismissDialog can close it.
 */
package com.prinevia.zips.ui;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.R;

public class ConfirmDialog {

    /**
     * -1 means unset; bindText and bindTitle treat only a positive resource id as set.
     */
    private int textResId = -1;
    private int titleResId = -1;
    private AlertDialog dialog;
    private View.OnClickListener confirmClickListener, declineClickListener;
    private boolean confirmVisible = true, declineVisible = true;

    /**
     * Used for any button whose own listener is still null when the dialog is shown.
     */
    private final View.OnClickListener defaultClickListener = new DelegatingClickListener(this);
    private AppCompatActivity activity;

    public ConfirmDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void bindText(View view) {
        if(this.textResId > 0) {
            ((TextView) view.findViewById(R.id.dialog_text)).setText(this.textResId);
        }
    }

    private void bindTitle(View view) {
        TextView title = (TextView) view.findViewById(R.id.dialog_title);

        // With no title id, the title view is removed from the layout (GONE), so it takes no
        // space.
        if(this.titleResId > 0) {
            title.setText(this.titleResId);
            title.setVisibility(View.VISIBLE);
        }
        else {
            title.setVisibility(View.GONE);
        }
    }

    public void dismissDialog() {
        if(this.dialog != null) {
            this.dialog.dismiss();
        }

        // Clearing the reference makes a second dismissDialog call do nothing.
        this.dialog = null;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public void setConfirmClickListener(View.OnClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    public void setDeclineVisible(boolean declineVisible) {
        this.declineVisible = declineVisible;
    }

    public void showConfirmDialog() {
        this.showDialog(R.layout.confirm_dialog);
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * The layout must contain confirm_button, decline_button and dialog_title, because their views
     * are used without a null check.
     */
    public void showDialog(int layoutId) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View content = inflater.inflate(layoutId, null);

        View confirm = content.findViewById(R.id.confirm_button);
        View decline = content.findViewById(R.id.decline_button);

        decline.setOnClickListener(this.declineClickListener == null ? this.defaultClickListener : this.declineClickListener);
        confirm.setOnClickListener(this.confirmClickListener == null ? this.defaultClickListener : this.confirmClickListener);

        confirm.setVisibility(this.confirmVisible ? View.VISIBLE : View.GONE);
        decline.setVisibility(this.declineVisible ? View.VISIBLE : View.GONE);

        bindTitle(content);
        bindText(content);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);

        dialogBuilder.setView(content);
        // Non-cancelable, so the back key and touches outside do not close it; only a button
        // listener or dismissDialog can.
        dialogBuilder.setCancelable(false);

        // Only the most recently shown dialog is held, and it is the one dismissDialog closes.
        this.dialog = dialogBuilder.create();
        this.dialog.show();
    }
}
