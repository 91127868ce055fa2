/*
 * Turns string ids or plain strings into android.app.AlertDialog instances for one Activity. The
 * public methods are thin aliases that funnel into three private builders. showButton shows a
 * single positive button. showConfirmButtons shows OK and cancel, plus an optional neutral button.
 * createView builds a dialog around a custom view with two buttons. Only the create methods return
 * a dialog that has not been shown yet. All ids resolve through the activity, which is also the
 * Builder's context, so the dialogs belong to its window.
 */
package com.miterio.idexpert.model.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.miterio.idexpert.R;

/**
 * Builds the app's dialogs on android.app.AlertDialog. Every button hands its click to the given
 * listener, which tells the buttons apart by {@code which}; the dialog closes after the click, so a
 * null listener just closes it.
 */
public class DialogHelper {

    /**
     * Serves both as the Builder context and as the source for string lookups.
     */
    private Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    // Message with an OK button.

    public void showAlert(int messageId, DialogInterface.OnClickListener listener) {
        // The title is passed as null, so these one-argument variants show the message alone. With
        // cancelable true, back or an outside tap closes the dialog without any button click
        // reaching the listener.
        showButton(null, text(messageId), R.string.okB, listener, true);
    }

    public void showMessage(int messageId, DialogInterface.OnClickListener listener) {
        showButton(null, text(messageId), R.string.okB, listener, true);
    }

    public void showMessage(String message, DialogInterface.OnClickListener listener) {
        showButton(null, message, R.string.okB, listener, true);
    }

    public void showDialog(int messageId, DialogInterface.OnClickListener listener) {
        showButton(null, text(messageId), R.string.okB, listener, true);
    }

    public void showDialog(String message, DialogInterface.OnClickListener listener) {
        showButton(null, message, R.string.okB, listener, true);
    }

    public void showTextAlert(String message, DialogInterface.OnClickListener listener) {
        showButton(null, message, R.string.okB, listener, true);
    }

    public void showError(String message, DialogInterface.OnClickListener listener) {
        showButton(null, message, R.string.okB, listener, true);
    }

    /**
     * Returns the dialog that is already shown, so the caller can dismiss it later.
     */
    public AlertDialog showMessageDialog(int messageId, DialogInterface.OnClickListener listener) {
        return showButton(null, text(messageId), R.string.okB, listener, true);
    }

    public AlertDialog showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        return showButton(null, message, R.string.okB, listener, true);
    }

    public void showMessage(int messageId, DialogInterface.OnClickListener listener, boolean cancelable) {
        // With cancelable false, the OK button is the user's only way to close the dialog, so the
        // listener always gets the click before it closes.
        showButton(null, text(messageId), R.string.okB, listener, cancelable);
    }

    public void showDialog(int messageId, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(null, text(messageId), R.string.okB, listener, cancelable);
    }

    public void showAlert(int titleId, int messageId, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(text(titleId), text(messageId), R.string.okB, listener, cancelable);
    }

    public void showTitledAlert(String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(title, message, R.string.okB, listener, cancelable);
    }

    public void showMessage(String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(title, message, R.string.okB, listener, cancelable);
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(title, message, R.string.okB, listener, cancelable);
    }

    public void showInfoDialog(String title, String message, int buttonId, DialogInterface.OnClickListener listener) {
        // buttonId supplies the positive button's label in place of OK.
        showButton(title, message, buttonId, listener, true);
    }

    // OK and cancel; the NEUTRAL button is "don't ask again".

    public void showConfirm(String message, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE in
        // which.
        showConfirmButtons(null, message, listener, true, false);
    }

    public void showYesNoDialog(String message, DialogInterface.OnClickListener listener) {
        showConfirmButtons(null, message, listener, true, false);
    }

    public void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener, boolean cancelable) {
        // This overload with cancelable leaves out the neutral button.
        showConfirmButtons(null, text(messageId), listener, cancelable, false);
    }

    public void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener) {
        // Unlike the cancelable overload, this one adds the never-ask-again button, so its
        // listener must also handle BUTTON_NEUTRAL.
        showConfirmButtons(null, text(messageId), listener, true, true);
    }

    public void showConfirmDialog(int titleId, int messageId, DialogInterface.OnClickListener listener) {
        showConfirmButtons(text(titleId), text(messageId), listener, true, true);
    }

    // A single named action button.

    public void showActionAlert(int messageId, int buttonId, DialogInterface.OnClickListener listener, boolean cancelable) {
        // showActionAlert and showRetryDialog build the same dialog; only the label passed in
        // buttonId differs.
        showButton(null, text(messageId), buttonId, listener, cancelable);
    }

    public void showRetryDialog(int messageId, int buttonId, DialogInterface.OnClickListener listener, boolean cancelable) {
        showButton(null, text(messageId), buttonId, listener, cancelable);
    }

    // Built, not yet shown: the caller calls show().

    public AlertDialog createViewDialog(int titleId, View view, DialogInterface.OnClickListener listener) {
        // createViewDialog and createDialog are identical: a negative cancel button and a positive
        // OK button around the view.
        return createView(titleId, R.string.cancel, R.string.okB, view, listener);
    }

    public AlertDialog createDialog(int titleId, View view, DialogInterface.OnClickListener listener) {
        return createView(titleId, R.string.cancel, R.string.okB, view, listener);
    }

    public AlertDialog createLabeledViewDialog(int titleId, int negativeId, int positiveId, View view, DialogInterface.OnClickListener listener) {
        return createView(titleId, negativeId, positiveId, view, listener);
    }

    public AlertDialog createChoiceDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        // An item tap reaches the listener with which set to the item's index. The dialog has no
        // buttons.
        return new AlertDialog.Builder(activity).setTitle(title).setItems(items, listener).create();
    }

    private AlertDialog showButton(String title, String message, int buttonId, DialogInterface.OnClickListener listener, boolean cancelable) {
        // Builder.show creates and displays the dialog in one call and returns it, which is why
        // the returning overloads need nothing more.
        return builder(title, message, cancelable).setPositiveButton(buttonId, listener).show();
    }

    private AlertDialog showConfirmButtons(String title, String message, DialogInterface.OnClickListener listener, boolean cancelable, boolean neverAsk) {
        AlertDialog.Builder builder = builder(title, message, cancelable)
                .setPositiveButton(R.string.okB, listener)
                .setNegativeButton(R.string.cancel, listener);
        // The neutral button exists only when neverAsk is true, so the listener sees
        // BUTTON_NEUTRAL only in that case.
        if (neverAsk) {
            builder.setNeutralButton(R.string.never_ask_again, listener);
        }
        return builder.show();
    }

    private AlertDialog createView(int titleId, int negativeId, int positiveId, View view, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setView(view)
                .setNegativeButton(negativeId, listener)
                .setPositiveButton(positiveId, listener)
                .create();
    }

    private AlertDialog.Builder builder(String title, String message, boolean cancelable) {
        // Every shown dialog starts here, so title, message and cancelable are applied the same
        // way to all of them.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable);
    }

    private String text(int id) {
        return activity.getString(id);
    }
}
