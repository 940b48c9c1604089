package com.garronia.manager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garronia.manager.R;

/**
 * Asks for an order's tracking code and shipping message and hands both to the listener.
 */
public class ShippingInfoDialog extends Dialog {

    private final OnSubmitShippingInfoListener mListener;
    private EditText mTxtTrackingCode;
    private EditText mTxtMessage;

    public ShippingInfoDialog(Context context, OnSubmitShippingInfoListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.group_shipping_info);
        setContentView(R.layout.dialog_shipping_info);

        mTxtTrackingCode = (EditText) findViewById(R.id.txtTrackingCode);
        mTxtMessage = (EditText) findViewById(R.id.txtMessage);

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.onSubmit(mTxtTrackingCode.getText().toString().trim(), mTxtMessage.getText().toString().trim());
            }
        });
    }

    public void setTrackingNumber(String trackingNumber) {
        mTxtTrackingCode.setText(trackingNumber);
    }

    public void setMessage(String message) {
        mTxtMessage.setText(message);
    }

    public interface OnSubmitShippingInfoListener {
        void onSubmit(String trackingId, String message);
    }
}
