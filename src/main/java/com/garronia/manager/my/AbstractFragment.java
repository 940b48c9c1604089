/*
 * Gives every fragment alert helpers that forward to the host activity. The cast requires that
 * host to be an AbstractActivity, or it throws ClassCastException. A fragment that is not attached
 * gets null from getActivity, which fails with NullPointerException.
 */
package com.garronia.manager.my;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;

import com.garronia.manager.R;

/**
 * Base of the app's fragments: alerts shown through the host AbstractActivity.
 */
public class AbstractFragment extends Fragment {

    public void simpleAlert(String message) {
        ((AbstractActivity) getActivity()).simpleAlert(message);
    }

    public void simpleAlert(String title, String message) {
        ((AbstractActivity) getActivity()).simpleAlert(title, message);
    }

    public void simpleAlert(String message, OnDoneSimpleAlertListener listener) {
        ((AbstractActivity) getActivity()).simpleAlert(message, listener);
    }

    public void yesNoAlert(String message, OnDoneSimpleAlertListener listener) {
        ((AbstractActivity) getActivity()).yesNoAlert(message, listener);
    }

    /**
     * Unlike the one-listener overload, this builds the dialog itself. Because it is not
     * cancelable, one of the two buttons is the only way to close it. A null listener on either
     * side just dismisses the dialog.
     */
    public void yesNoAlert(String message, final OnDoneSimpleAlertListener yesListener, final OnDoneSimpleAlertListener noListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (yesListener != null) yesListener.onDone();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noListener != null) noListener.onDone();
                    }
                })
                .show();
    }

    /**
     * Does nothing in this class.
     */
    public void refresh(View view) {

    }

    /**
     * Lets fragment code name the listener type without AbstractActivity; each instance is also
     * the activity's listener type, so it passes through the forwarding calls unchanged.
     */
    public interface OnDoneSimpleAlertListener extends AbstractActivity.OnDoneSimpleAlertListener {
    }
}
