/*
 * Base activity that gives subclasses one shared progress dialog and several alert helpers. The
 * dialog is created in onCreate, so showProgress called before then does nothing. Cancelling the
 * dialog finishes the activity, and onDestroy dismisses it. The two alerts that take a listener
 * cannot be dismissed without a button, and they restyle the message text with a dimension
 * resource and the bold typeface from AppController.
 */
package com.garronia.manager.my;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garronia.manager.R;

public class AbstractActivity extends AppCompatActivity {

    /**
     * Null until onCreate runs; showProgress checks for this.
     */
    protected ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.loading));
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Outside touches are ignored, so this runs when the dialog is cancelled by other means
        // such as the back key; it hides the dialog and closes the activity.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                showProgress(false);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so the dialog is not left attached to a destroyed
        // activity.
        showProgress(false);
        super.onDestroy();
    }

    public void simpleAlert(String message) {
        simpleAlert(null, message);
    }

    /**
     * The title may be null; the OK button has no listener and only closes the dialog.
     */
    public void simpleAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    public void showProgress(boolean state){

        if(mProgressDialog == null)
            return;

        if(state)
            mProgressDialog.show();
        else
            mProgressDialog.dismiss();
    }

    /**
     * Does nothing here; a subclass can override it.
     */
    public void refresh(View view){

    }


    /**
     * The listener runs only on Yes; No just closes the dialog.
     */
    protected void yesNoAlert(String message, final OnDoneSimpleAlertListener listener) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onDone();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

        // Applied again on the shown dialog, together with ignoring outside touches, so only a
        // button can close it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // The message view is looked up after show(), once the dialog's views exist.
        TextView textView = (TextView) alertDialog .findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        textView.setTypeface(AppController.getInstance().getTfBold());
    }

    /**
     * Like simpleAlert(String, String), but it has no title, cannot be dismissed except with OK,
     * and calls the listener when OK is pressed.
     */
    protected void simpleAlert(String message, final OnDoneSimpleAlertListener listener) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null){
                            listener.onDone();
                        }
                    }
                })
                .show();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        textView.setTypeface(AppController.getInstance().getTfBold());
    }

    public interface OnDoneSimpleAlertListener {
        void onDone();
    }
}
