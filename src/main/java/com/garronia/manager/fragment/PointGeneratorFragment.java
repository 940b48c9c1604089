/*
 * Lets the user enter a positive whole number of points, asks ShopPointSet to generate a point set
 * for it, and shows the returned image with its creation time. Each click first clears the
 * previous result, then validates the input, hides the keyboard and starts the request. The
 * callback either clears the field and displays the result or shows the error in an alert.
 */
package com.garronia.manager.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garronia.manager.R;
import com.garronia.manager.helper.InputHelper;
import com.garronia.manager.models.ShopPointSet;
import com.garronia.manager.my.AbstractFragment;
import com.squareup.picasso.Picasso;

public class PointGeneratorFragment extends AbstractFragment {

    private View mRootView;
    private EditText mTxtPoint;
    private Button mBtnGenerate;
    private ImageView mImgQR;
    private TextView mLblGeneratedStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_point_generator, container, false);

        _outletObject();

        return mRootView;
    }

    private void _outletObject() {

        mTxtPoint = (EditText) mRootView.findViewById(R.id.txtPoint);
        mBtnGenerate = (Button) mRootView.findViewById(R.id.btnGenerate);
        mImgQR = (ImageView) mRootView.findViewById(R.id.imgQR);
        mLblGeneratedStatus = (TextView) mRootView.findViewById(R.id.lblGeneratedStatus);

        mBtnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The old status and image are cleared up front, so a failed attempt never leaves
                // an earlier result on screen.
                mLblGeneratedStatus.setText("");
                mImgQR.setImageBitmap(null);

                if (TextUtils.isEmpty(mTxtPoint.getText())) {
                    mTxtPoint.setError(getString(R.string.error_required_point));
                    return;
                }

                // p stays 0 when parsing fails, so text such as 12a, or a value beyond the int
                // range such as 9999999999, ends in the must-be-positive error below, with the
                // field emptied.
                int p = 0;
                try {
                    p = Integer.parseInt(mTxtPoint.getText().toString());
                }
                catch (NumberFormatException e) {
                    mTxtPoint.setText("");
                    e.printStackTrace();
                }
                // Rejects zero and negatives such as -5, as well as any input that failed to
                // parse.
                if (p <= 0) {
                    mTxtPoint.setError(getString(R.string.error_point_must_more_than_zero));
                    return;
                }

                // A failure to hide the keyboard is logged and does not stop generation.
                try {
                    InputHelper.hiddenKeyboard(getActivity());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                ShopPointSet.generate(getActivity(), p, new ShopPointSet.OnPointSetGeneratedListener() {
                    @Override
                    public void onGenerated(ShopPointSet shopPointSet, Error error) {

                        if (error == null) {

                            // The field is cleared only on success, so after an error the entered
                            // value remains for another try.
                            mTxtPoint.setText("");
                            _showPointInfo(shopPointSet);
                        }
                        else {

                            simpleAlert(error.getMessage());
                        }
                    }
                });
            }
        });
    }

    private void _showPointInfo(ShopPointSet shopPointSet) {

        mLblGeneratedStatus.setText(String.format("%s %s", getString(R.string.point_generated_status_message), shopPointSet.getCreated()));

        // The image is loaded asynchronously into mImgQR, with a transparent placeholder until it
        // arrives.
        Picasso.with(getActivity())
                .load(shopPointSet.getImage().originalURL)
                .placeholder(android.R.color.transparent)
                .into(mImgQR);
    }
}
