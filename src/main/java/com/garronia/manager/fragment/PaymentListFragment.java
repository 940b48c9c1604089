/*
 * Shows payments as a paged, endlessly scrolling list and opens the order detail screen for a
 * tapped row. onCreateView wires the list and fetches page 1. onScroll asks for the next page once
 * the last row is visible, and _getData appends each page to mPayments, which the inner adapter
 * reads directly on every call. mIsLoading and mIsLoadedAll gate onScroll, so only one request
 * runs at a time and fetching stops after an empty page. A status change made in the order detail
 * screen comes back through onActivityResult and is copied onto the matching row.
 */
package com.garronia.manager.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garronia.manager.R;
import com.garronia.manager.activity.OrderDetailActivity;
import com.garronia.manager.models.Payment;
import com.garronia.manager.my.AbstractFragment;
import com.garronia.manager.my.AppController;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PaymentListFragment extends AbstractFragment implements AbsListView.OnScrollListener {

    /**
     * Page number of the most recent request, starting at 1; onScroll increments it before each
     * next-page fetch, and the error path can roll it back.
     */
    private int mPage = 1;
    private View mRootView;
    private ListView mListView;
    private PaymentItemAdapter mAdapter;
    /**
     * Backing list for the adapter, grown by each loaded page; onActivityResult may swap in a new
     * list, and the adapter picks it up because it reads this field on every call.
     */
    private List<Payment> mPayments = new ArrayList<>();
    /**
     * True while a page request is in flight, so onScroll does not start a second one.
     */
    private boolean mIsLoading = false;
    /**
     * Set once the server returns an empty page; after that onScroll never asks for more.
     */
    private boolean mIsLoadedAll = false;

    /**
     * Request code for the order detail screen; onActivityResult handles only this code itself and
     * passes any other code to the superclass.
     */
    private static final int REQUEST_ORDER_DETAIL = 2000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_list_layout, container, false);

        // The views and the adapter must exist before _getData runs, since its callback calls
        // mAdapter.notifyDataSetChanged.
        _outletObject();
        _getData();

        return mRootView;
    }

    private void _outletObject() {

        mListView = (ListView) mRootView.findViewById(R.id.listView);

        mAdapter = new PaymentItemAdapter();
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter indexes mPayments directly, so a list position maps straight to a
                // loaded Payment.
                Payment item = mAdapter.getItem(position);

                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                // The detail screen is keyed by the payment's order UUID and is started for a
                // result, so a status change made there can be written back here.
                intent.putExtra("order_uuid", item.getOrderUUID());
                startActivityForResult(intent, REQUEST_ORDER_DETAIL);

            }
        });
        mListView.setAdapter(mAdapter);
    }

    private void _getData() {

        // Set before the request leaves, so scroll events that arrive while it is pending are
        // ignored.
        mIsLoading = true;

        Payment.getList(getActivity(), mPage, new Payment.OnListPaymentListener() {
            @Override
            public void result(List<Payment> payments, Error error) {

                if (error == null) {

                    // An empty page marks the end of the data: nothing is appended and paging
                    // stops for good.
                    if (payments.size() <=0 ) {
                        mIsLoadedAll = true;
                    }
                    else {
                        // Pages are appended in arrival order, so page 2's rows land after page
                        // 1's.
                        mPayments.addAll(payments);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Yes requests the same mPage again; No rolls it back, so scrolling asks for
                    // it again.
                    yesNoAlert(error.getMessage(), new AbstractFragment.OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            refresh(null);
                        }
                    }, new AbstractFragment.OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            mPage--;
                        }
                    });
                }

                // Cleared on both success and failure, so scrolling can trigger a fetch again.
                mIsLoading = false;
            }
        });
    }

    @Override
    public void refresh(View v) {
        // Requests mPage as it stands, without resetting the page or clearing mPayments; the
        // result is appended like any other page.
        _getData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mIsLoading || mIsLoadedAll) return;
        // One past the index of the last visible row. With rows 10 to 14 visible this is 10 + 5 =
        // 15; with 15 rows loaded it equals totalItemCount, so page mPage + 1 is fetched.
        int lastItem = firstVisibleItem + visibleItemCount;
        // Nothing is visible, as with an empty list, so no page is requested.
        if (lastItem == 0) return;
        if (lastItem == totalItemCount && !mIsLoading) {
            //Load Next Page
            mPage = mPage + 1;
            _getData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORDER_DETAIL) {

            // payment changed in the order detail screen
            if (resultCode == OrderDetailFragment.RESULT_UPDATE_STATUS) {
                // Both extras must be present, though only the payment is read; without them the
                // list is left unchanged.
                if (data != null && data.hasExtra("order") && data.hasExtra("payment")) {

                    Payment payment = data.getParcelableExtra("payment");
                    if (payment == null) return;

                    List<Payment> payments = new ArrayList<>();
                    // Every row whose UUID equals the returned payment's takes its status, and all
                    // rows keep their original order in the new list.
                    for (int i = 0; i < mPayments.size(); i++) {

                        if (mPayments.get(i).getUuid().equals(payment.getUuid())) {
                            mPayments.get(i).setStatus(payment.getStatus());
                        }
                        payments.add(mPayments.get(i));
                    }
                    mPayments = payments;
                    // The adapter reads mPayments on each call, so the swapped list and updated
                    // statuses show after this notify.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Binds mPayments rows to the cell_payment_item layout and reuses recycled views through a
     * ViewHolder kept in each view's tag.
     */
    private class PaymentItemAdapter extends BaseAdapter {

        private class ViewHolder {

            public ImageView imgMethod;
            public TextView lblStatus;
            public TextView lblOrderNumber;
            public TextView lblDate;
            public TextView lblAmount;
        }

        private LayoutInflater mInflater;
        /**
         * Groups thousands and drops the fraction, so 1234567.0 shows as 1,234,567 and 1234.56
         * rounds to 1,235.
         */
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        public PaymentItemAdapter() {
            this.mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {

            if (mPayments == null) return 0;
            return mPayments.size();
        }

        @Override
        public Payment getItem(int position) {
            return mPayments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder h;
            if (convertView == null) {

                convertView = this.mInflater.inflate(R.layout.cell_payment_item, parent, false);
                h = new ViewHolder();
                h.imgMethod = (ImageView) convertView.findViewById(R.id.imgMethod);
                h.lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
                h.lblOrderNumber = (TextView) convertView.findViewById(R.id.lblOrderNumber);
                h.lblDate = (TextView) convertView.findViewById(R.id.lblDate);
                h.lblAmount = (TextView) convertView.findViewById(R.id.lblAmount);

                // Typefaces are set once per inflated cell, and recycled cells keep theirs.
                h.lblStatus.setTypeface(AppController.getInstance().getTfBold());
                h.lblOrderNumber.setTypeface(AppController.getInstance().getTfBold());;
                h.lblDate.setTypeface(AppController.getInstance().getTfBold());
                h.lblAmount.setTypeface(AppController.getInstance().getTfBold());

            }
            else {
                // A recycled view carries the ViewHolder that an earlier call stored in its tag.
                h = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(h);
            Payment payment = getItem(position);

            // Zero-pads the order number to six digits, so 42 becomes #000042.
            h.lblOrderNumber.setText(String.format("#%06d", payment.getOrderNumber()));

            // Types 2, 3 and 4 differ only in their icon; their amount text must parse as a
            // double, or parseDouble throws.
            if (payment.getType() == 2) {

                h.lblAmount.setText(String.format("%s: %s", getString(R.string.amount), formatter.format(Double.parseDouble(payment.getAmount()))));
                h.imgMethod.setImageResource(R.drawable.creditcard_method);
                h.lblDate.setText(String.format("%s %s", payment.getPaymentDate(), payment.getPaymentTime()));

            } else if (payment.getType() == 3) {

                h.lblAmount.setText(String.format("%s: %s", getString(R.string.amount), formatter.format(Double.parseDouble(payment.getAmount()))));
                h.imgMethod.setImageResource(R.drawable.icon_paypal);
                h.lblDate.setText(String.format("%s %s", payment.getPaymentDate(), payment.getPaymentTime()));

            } else if (payment.getType() == 4) {

                h.lblAmount.setText(String.format("%s: %s", getString(R.string.amount), formatter.format(Double.parseDouble(payment.getAmount()))));
                h.imgMethod.setImageResource(R.drawable.internet_banking);
                h.lblDate.setText(String.format("%s %s", payment.getPaymentDate(), payment.getPaymentTime()));

            //OFF LINE BANKING
            } else if (payment.getType() == 1) {

                // Type 1 shows the amount text as received, only trimmed and with no number
                // formatting, and appends :00 to the time text.
                h.lblAmount.setText(String.format("%s: %s", getString(R.string.amount), payment.getAmount().trim()));
                h.imgMethod.setImageResource(R.drawable.money_transfer);

                h.lblDate.setText(String.format("%s %s:00", payment.getPaymentDate(), payment.getPaymentTime()));
            }

            // Status values 0 to 3 select the label and its color; the verified green is RGB 0,
            // 153, 0.
            if (payment.getStatus() == 0) {

                h.lblStatus.setText(R.string.unverify);
                h.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));
            }
            else if (payment.getStatus() == 1) {

                h.lblStatus.setText(R.string.verified);
                h.lblStatus.setTextColor(Color.rgb(0, 153, 0));
            }
            else if (payment.getStatus() == 2) {

                h.lblStatus.setText(R.string.rejected);
                h.lblStatus.setTextColor(Color.RED);
            }
            else if (payment.getStatus() == 3) {

                h.lblStatus.setText(R.string.payment_canceled);
                h.lblStatus.setTextColor(Color.BLACK);
            }

            return convertView;
        }
    }

}
