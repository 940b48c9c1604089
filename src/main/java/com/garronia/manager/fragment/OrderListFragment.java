/*
 * Lists orders page by page, opens a detail screen for the tapped order and puts the order that
 * screen sends back into the list. onCreateView binds the ListView in _outletObject and loads page
 * 1 through _getData, which appends each page from Order.getList to mOrders and refreshes the
 * adapter. onScroll asks for the next page once the last row is visible. mIsLoading keeps that to
 * one request at a time, and mIsLoadedAll stops paging after an empty page. onActivityResult
 * handles replies to REQUEST_ORDER_DETAIL, and OrderItemAdapter draws each order's total, number,
 * customer and a colored status label with an icon.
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
import com.garronia.manager.models.Order;
import com.garronia.manager.my.AbstractFragment;
import com.garronia.manager.my.AppController;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends AbstractFragment implements AbsListView.OnScrollListener {
    /**
     * Request code that ties a reply in onActivityResult to the detail screen started by a row
     * tap; replies with any other code go to the superclass.
     */
    private final static int REQUEST_ORDER_DETAIL = 2000;

    private View mRootView;
    private ListView mListView;
    private OrderItemAdapter mAdapter;
    /**
     * One-based page number; onScroll raises it before each next-page request, and the No choice
     * after an error lowers it.
     */
    private int mPage = 1;
    private List<Order> mOrders = new ArrayList<>();
    private boolean mIsLoading = false;
    /**
     * True once a page comes back empty; nothing in this class resets it, so paging stops for the
     * life of the fragment.
     */
    private boolean mIsLoadedAll = false;

    public OrderListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list_layout, container, false);

        _outletObject();
        _getData();

        return mRootView;
    }

    private void _outletObject() {
        mListView = (ListView) mRootView.findViewById(R.id.listView);

        // Initialze Adapter
        mAdapter = new OrderItemAdapter();
        mListView.setOnScrollListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looked up by position, since getItemId returns 0 for every row; only the order's
                // uuid goes to the detail screen.
                Order order = mAdapter.getItem(i);

                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                intent.putExtra("order_uuid", order.getUuid());
                startActivityForResult(intent, REQUEST_ORDER_DETAIL);
            }
        });

        mListView.setAdapter(mAdapter);
    }

    private void _getData() {
        // Set before the request and cleared at the end of the callback, so onScroll starts at
        // most one page load at a time.
        mIsLoading = true;

        Order.getList(getActivity(), mPage, new Order.OnListOrderListener() {
            @Override
            public void result(List<Order> orders, Error error) {
                if(error == null) {
                    // An empty page ends paging; a non-empty one is appended after the pages
                    // already shown, and the adapter is notified only when rows were added.
                    if(orders.size() <= 0) {
                        mIsLoadedAll = true;
                    } else {
                        mOrders.addAll(orders);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Yes calls refresh, which requests the same mPage again.
                    yesNoAlert(error.getMessage(), new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            refresh(null);
                        }
                    }, new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            // No rolls the counter back, so scrolling asks for the failed page again.
                            mPage--;
                        }
                    });
                }

                mIsLoading = false;
            }
        });
    }

    @Override
    public void refresh(View view) {
        _getData();
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(mIsLoading || mIsLoadedAll) {
            return;
        }

        // lastItem is one past the last visible row; 30 orders with rows 25 to 29 showing gives
        // 25 + 5 = 30, equal to totalItemCount, and the next page loads.
        int lastItem = firstVisibleItem + visibleItemCount;
        if(lastItem == 0) { // Nothing is visible yet
            return;
        }

        if(lastItem == totalItemCount ) {
            if(mIsLoading == false) { // Load the next page once the last row is visible
                // With page 1 loaded, this asks for page 2, whose orders are appended below the
                // ones already listed.
                mPage++; _getData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ORDER_DETAIL) { // Replace the updated order in the current list
            // The detail screen reports a changed order with RESULT_UPDATE_STATUS, not RESULT_OK;
            // other codes leave the list unchanged.
            if(resultCode == OrderDetailFragment.RESULT_UPDATE_STATUS) {
                // A reply without an order extra, or with a null order, leaves the list as it is.
                if(data == null || data.hasExtra("order") == false) {
                    return;
                }

                Order order = data.getParcelableExtra("order");
                if(order == null) {
                    return;
                }

                // Builds a new list with the returned order in place of each entry that has the
                // same uuid, keeping every position; an order not already listed is not added.
                // Orders A, B, C with an updated B give A, B', C.
                List<Order> newOrders = new ArrayList<>();
                for(int i=0;i<mOrders.size();i++) {
                    if(mOrders.get(i).getUuid().equals(order.getUuid()) ) {
                        newOrders.add(order);
                    } else {
                        newOrders.add(mOrders.get(i));
                    }
                }

                // The adapter reads mOrders through the field, so assigning the new list and
                // notifying is enough to redraw the changed row.
                mOrders = newOrders;
                mAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class OrderItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Whole-number format with thousands separators, so 1234567.4 shows as 1,234,567.
         */
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        public OrderItemAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            if(mOrders == null) return 0;

            return mOrders.size();
        }

        @Override
        public Order getItem(int i) {
            return mOrders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A newly inflated row gets a holder and its fonts once (bold for amount, number and
            // status, light for the customer); a recycled row reuses the holder from its tag.
            if(view == null) {
                view = mInflater.inflate(R.layout.cell_order_item, viewGroup, false);

                holder = new ViewHolder();

                holder.imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
                holder.lblAmount = (TextView) view.findViewById(R.id.lblAmount);
                holder.lblOrderNumber = (TextView) view.findViewById(R.id.lblOrderNumber);
                holder.lblUser = (TextView) view.findViewById(R.id.lblUser);
                holder.lblStatus = (TextView) view.findViewById(R.id.lblStatus);

                holder.lblAmount.setTypeface(AppController.getInstance().getTfBold());
                holder.lblOrderNumber.setTypeface(AppController.getInstance().getTfBold());
                holder.lblUser.setTypeface(AppController.getInstance().getTfLight());
                holder.lblStatus.setTypeface(AppController.getInstance().getTfBold());
            } else {
                holder = (ViewHolder) view.getTag();
            }

            view.setTag(holder);

            Order order = getItem(i);

            // The amount shown is total price plus shipping minus discount: 1500 + 50 - 100 gives
            // 1450, printed as 1,450.
            double totalAmount = order.getTotalPrice() + order.getShippingCost() - order.getDiscount();
            holder.lblAmount.setText(formatter.format(totalAmount));

            // Order numbers are zero-padded to six digits, so 42 shows as OID: #000042.
            holder.lblOrderNumber.setText(String.format("OID: #%06d", order.getOrderNumber()));
            holder.lblUser.setText(order.getUserName() + " " + order.getUserLastname());

            // Each known status code picks a label, a text color and an icon; a code outside these
            // branches leaves the label empty and keeps the color and icon that the recycled row
            // last had.
            String status = "";

            // The codes handled are 0 to 9 and 99. Payment rejected, cancelled and deleted share
            // the dark red color, shipped and ordered share the green, and prepare shipping and
            // processing payment share the blue.
            if(order.getStatus() == 1) {
                status = getString(R.string.unpaid);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_unpaid);
            } else if(order.getStatus() == 0) {
                status = getString(R.string.checking_stock);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_waited_for_check_stock);
            } else if(order.getStatus() == 2) {
                status = getString(R.string.payment_rejected);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_payment_reject);
            } else if(order.getStatus() == 3) {
                status = getString(R.string.review_payment);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_review_payment);
            } else if(order.getStatus() == 4) {
                status = getString(R.string.prepare_shipping);

                holder.lblStatus.setTextColor(Color.rgb(0, 0, 214));

                holder.imgStatus.setImageResource(R.drawable.icon_status_prepare_shipping);
            } else if(order.getStatus() == 5) {
                status = getString(R.string.shipped);

                holder.lblStatus.setTextColor(Color.rgb(0, 174, 0));

                holder.imgStatus.setImageResource(R.drawable.icon_status_shipped);
            } else if(order.getStatus() == 6) {
                status = getString(R.string.canceled);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_cancelled);
            } else if(order.getStatus() == 7) {
                status = getString(R.string.deleted);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_deleted);
            } else if(order.getStatus() == 8) {
                status = getString(R.string.expired);

                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_color));

                holder.imgStatus.setImageResource(R.drawable.icon_status_expired);
            } else if(order.getStatus() == 99) {
                status = getString(R.string.ordered);

                holder.lblStatus.setTextColor(Color.rgb(0, 174, 0));

                holder.imgStatus.setImageResource(R.drawable.icon_status_ordered);
            } else if(order.getStatus() == 9) {
                status = getString(R.string.processing_payment);

                holder.lblStatus.setTextColor(Color.rgb(0, 0, 214));

                holder.imgStatus.setImageResource(R.drawable.icon_status_processing_payment);
            }

            // The line joins the localized status word and the chosen label with the pattern %s:
            // %s; an unmatched code leaves only the word and the colon.
            holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), status));

            return view;
        }


        private class ViewHolder {
            public TextView lblOrderNumber;
            public TextView lblAmount;
            public TextView lblUser;
            public TextView lblStatus;
            public ImageView imgStatus;
        }
    }
}
