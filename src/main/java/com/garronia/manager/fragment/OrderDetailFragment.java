/*
 * Shows one order to a shop manager as an expandable list and lets them act on it: contact the
 * buyer, enter shipping tracking, approve or reject a money-transfer payment, or delete the order.
 * onCreateView reads the order UUID from the arguments, wires the list, and fetches the order, its
 * items, payment, bank and buyer through Order.getDetail. Each successful server call stores those
 * five objects in fields and runs _reloadData. _reloadData numbers the sections that apply to this
 * order into the SECTION_* and ROW_* fields, and the inner adapter reads those numbers and the
 * stored objects directly to decide what each group and row shows. After a delete, a payment
 * decision or a shipping-info save, the host activity's result is set to RESULT_UPDATE_STATUS,
 * carrying the updated order and payment.
 */
package com.garronia.manager.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.manager.R;
import com.garronia.manager.dialog.ShippingInfoDialog;
import com.garronia.manager.models.Order;
import com.garronia.manager.models.OrderItem;
import com.garronia.manager.models.Payment;
import com.garronia.manager.models.PaymentCreditCard;
import com.garronia.manager.models.PaymentMoneyTransfer;
import com.garronia.manager.models.ShoppingBank;
import com.garronia.manager.models.User;
import com.garronia.manager.my.AbstractFragment;
import com.garronia.manager.my.AppController;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Fragment that expects an "order_uuid" string argument and sets its host activity's result. The
 * adapter reads the fields below at draw time rather than holding its own copy, so every layout
 * decision is recomputed from them on each _reloadData.
 */
public class OrderDetailFragment extends AbstractFragment {

    /**
     * Request code sent with the CALL_PHONE request and matched in onRequestPermissionsResult; any
     * other request code is ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 2000;

    /**
     * Result code set on the host activity by notifyToPreviousActivity, so the caller can tell an
     * updated order from the default RESULT_CANCELED (0) it gets when nothing was set.
     */
    public static final int RESULT_UPDATE_STATUS = 1000;

    private View mRootView;
    private ExpandableListView mListView;
    private OrderDetailAdapter mAdapter;

    /**
     * Group positions in the list. 999 marks a section as absent for this order. It can never
     * equal a real position, because _reloadData hands out at most nine consecutive numbers
     * starting at 0, so any comparison against an absent section is false.
     */
    private int SECTION_ORDER_DETAIL = 999;
    private int SECTION_BUYER_INFO = 999;
    private int SECTION_BUYER_MESSAGE = 999;
    private int SECTION_SHIPPING_ADDRESS = 999;
    private int SECTION_ORDER_ITEMS = 999;
    private int SECTION_SHIPPING_INFO = 999;
    private int SECTION_ORDER_SUMMARY = 999;
    private int SECTION_PAYMENT_INFO = 999;
    private int SECTION_ACTION = 999;

    /**
     * Row positions inside the order-detail group; _reloadData sets them to 0 and 1.
     */
    private int ROW_ORDER_DETAIL_ID = 999;
    private int ROW_ORDER_MORE_INFO_ID = 999;

    /**
     * Row positions inside the shipping-info group. The message row keeps 999 when the order has
     * no shipping message, which leaves that group with one row.
     */
    private int ROW_SHIPPING_INFO_METHOD = 999;
    private int ROW_SHIPPING_INFO_MESSAGE = 999;

    /**
     * Order lines shown as children of the items group, in list order; a null or empty list means
     * that group is not created.
     */
    private List<OrderItem> mItems;
    /**
     * Counts the groups assigned so far while _reloadData runs, and afterwards is the group count
     * the adapter reports. It stays 0 until the first successful fetch, so the list is empty
     * before data arrives.
     */
    private int mTotalSection = 0;
    /**
     * Children of the shipping-info group: 0 without a shipping method, otherwise 1 or 2.
     */
    private int mTotalShippingInfoRow = 0;
    /**
     * Server identifier of the order; "" when the arguments lack the key, and null when there are
     * no arguments at all.
     */
    private String mOrderUUID;
    /**
     * Latest values from the most recent successful server call. Each result callback replaces all
     * five together before the list is rebuilt.
     */
    private Order mOrder;
    private Payment mPayment;
    private ShoppingBank mShoppingBank;
    private User mUser;

    /**
     * Reads the order UUID, wires the list, then starts the fetch. The view is returned before any
     * data arrives and fills in when the callback runs _reloadData.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        if (getArguments() != null) {
            mOrderUUID = getArguments().getString("order_uuid", "");
        }
        // The list and an empty adapter must exist before the fetch, because the result callback
        // calls _reloadData, which sets a new adapter on mListView.
        _outletObject();
        _getData();
        return mRootView;
    }

    /**
     * Fetches the order with its items, payment, bank and buyer. On success the five fields are
     * swapped in before _reloadData, since the section numbering reads mOrder, mItems and
     * mPayment. On failure the user is asked whether to retry: the first listener fetches again
     * through refresh, and the second finishes the host activity.
     */
    private void _getData() {
        Order.getDetail(getActivity(), mOrderUUID, new Order.OnOrderDetailResultListener() {
            @Override
            public void result(Order _order, List<OrderItem> _items, Payment _payment, ShoppingBank _shoppingBank, User _user, Error _error) {
                if (_error == null) {
                    mOrder = _order;
                    mItems = _items;
                    mPayment = _payment;
                    mShoppingBank = _shoppingBank;
                    mUser = _user;
                    _reloadData();
                } else {
                    yesNoAlert(_error.getMessage() + " " + getString(R.string.refresh_asking), new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            refresh(null);
                        }
                    }, new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets every section and row index to the absent value and both counters to 0. Without this,
     * a section dropped by a later reload could keep its old position, for example the action
     * section after a delete.
     */
    private void _clearIndex() {
        SECTION_ORDER_DETAIL = 999;
        SECTION_BUYER_INFO = 999;
        SECTION_BUYER_MESSAGE = 999;
        SECTION_SHIPPING_ADDRESS = 999;
        SECTION_ORDER_ITEMS = 999;
        SECTION_SHIPPING_INFO = 999;
        SECTION_ORDER_SUMMARY = 999;
        SECTION_PAYMENT_INFO = 999;
        SECTION_ACTION = 999;

        ROW_ORDER_DETAIL_ID = 999;
        ROW_ORDER_MORE_INFO_ID = 999;

        mTotalSection = 0;
        mTotalShippingInfoRow = 0;

        ROW_SHIPPING_INFO_METHOD = 999;
        ROW_SHIPPING_INFO_MESSAGE = 999;
    }

    /**
     * Numbers the groups in display order: order detail, buyer info, then the optional buyer
     * message, shipping address and items, then the summary, the optional shipping info and
     * payment, and last the optional action section. Example: no buyer message, a shipping
     * address, three items, shipping method 2 with a message, a payment and status 4 give detail
     * 0, buyer 1, address 2, items 3, summary 4, shipping info 5 (rows method 0 and message 1),
     * payment 6, action 7, and mTotalSection 8.
     */
    private void _reloadData() {
        // Must run first: the counters restart from 0, and every optional section not reassigned
        // below stays absent.
        _clearIndex();

        // The post-increment hands out the current count and then advances it, so positions stay
        // consecutive with no gaps whichever optional sections are skipped.
        SECTION_ORDER_DETAIL = mTotalSection++;
        ROW_ORDER_DETAIL_ID = 0;
        ROW_ORDER_MORE_INFO_ID = 1;

        SECTION_BUYER_INFO = mTotalSection++;

        // The buyer-message and shipping-address groups appear only for non-empty strings, so
        // their row views never render blank text.
        if (mOrder.getMessage() != null && !TextUtils.isEmpty(mOrder.getMessage()))
            SECTION_BUYER_MESSAGE = mTotalSection++;

        if (mOrder.getShippingAddress() != null && !TextUtils.isEmpty(mOrder.getShippingAddress()))
            SECTION_SHIPPING_ADDRESS = mTotalSection++;

        // The items group needs at least one order line.
        if (mItems != null && mItems.size() > 0)
            SECTION_ORDER_ITEMS = mTotalSection++;

        SECTION_ORDER_SUMMARY = mTotalSection++;

        // A shipping method of 0 or below means no shipping-info group at all. Otherwise the
        // method row always exists, and the message row exists only when a message is set.
        if (mOrder.getShippingMethod() > 0) {
            SECTION_SHIPPING_INFO = mTotalSection++;

            ROW_SHIPPING_INFO_METHOD = mTotalShippingInfoRow++;
            if (mOrder.getShippingMessage() != null && !TextUtils.isEmpty(mOrder.getShippingMessage()))
                ROW_SHIPPING_INFO_MESSAGE = mTotalShippingInfoRow++;
        }

        // The payment group exists only once a payment object has been returned for the order.
        if (mPayment != null)
            SECTION_PAYMENT_INFO = mTotalSection++;

        // no action section for deleted (7), shipped (5) or ordered (99) orders
        if (mOrder.getStatus() != 7 && mOrder.getStatus() != 5 && mOrder.getStatus() != 99)
            SECTION_ACTION = mTotalSection++;

        // A fresh adapter is set instead of only notifying the old one, so the list queries group
        // and child counts again from the new numbering.
        mAdapter = new OrderDetailAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the list, gives it an adapter that reports zero groups until data arrives, and
     * installs the click handlers.
     */
    private void _outletObject() {
        mListView = (ExpandableListView)mRootView.findViewById(R.id.listView);
        mAdapter = new OrderDetailAdapter();
        mListView.setAdapter(mAdapter);

        // Returning true consumes every group-header click, so groups cannot be collapsed;
        // together with expandGroup in getGroupView this keeps every section open.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView _listView, View _view, int _groupPosition, long _id) {
                return true;
            }
        });

        // Only taps on the buyer-info row lead anywhere, opening the contact chooser. Returning
        // false reports the click as not handled.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView _listView, View _view, int _groupPosition, int _childPosition, long _id) {
                if (_groupPosition == SECTION_BUYER_INFO)
                    makeAPhoneCallOrEmailToBuyer();

                return false;
            }
        });
    }

    /**
     * Offers the buyer's available contact channels in one dialog: phone and email plus a neutral
     * cancel when both exist, otherwise the single channel plus cancel. With neither, a plain
     * alert explains this and no dialog is built. TextUtils.isEmpty treats null and "" alike, so
     * both count as missing.
     */
    private void makeAPhoneCallOrEmailToBuyer() {
        boolean hasEmail = !TextUtils.isEmpty(mUser.getEmail());
        boolean hasTelephone = !TextUtils.isEmpty(mUser.getTelephone());

        if (!hasEmail && !hasTelephone) {
            simpleAlert(getString(R.string.buyer_does_not_have_both_email_and_telephone));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.choose_channel_contact_to_customer));
        if (hasEmail && hasTelephone) {
            builder.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    phoneCall(null);
                }
            });
            builder.setNegativeButton(getString(R.string.send_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendMail(null);
                }
            });
            builder.setNeutralButton(getString(R.string.cancel), null);
        } else if (hasEmail && !hasTelephone) {
            builder.setPositiveButton(getString(R.string.send_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendMail(null);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
        } else if (!hasEmail && hasTelephone) {
            builder.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    phoneCall(null);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
        } else return;

        // The message and button views are only created when the dialog is shown, so the restyling
        // below has to follow show().
        AlertDialog alert = builder.create();
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(AppController.getInstance().getTfBold());
        }

        // button1, button2 and button3 are the platform ids of the positive, negative and neutral
        // buttons; the neutral one is only given text when both channels exist.
        Button buttonPositive = (Button) alert.findViewById(android.R.id.button1);
        Button buttonNegative = (Button) alert.findViewById(android.R.id.button2);
        Button buttonNeutral = (Button) alert.findViewById(android.R.id.button3);

        if (buttonPositive != null) {
            buttonPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonPositive.setTypeface(AppController.getInstance().getTfBold());
        }

        if (buttonNegative != null) {
            buttonNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonNegative.setTypeface(AppController.getInstance().getTfBold());
        }

        if (buttonNeutral != null) {
            buttonNeutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonNeutral.setTypeface(AppController.getInstance().getTfBold());
        }
    }

    /**
     * Sets the host activity's result but does not deliver it: the caller receives
     * RESULT_UPDATE_STATUS with the "order" and "payment" extras only when the activity finishes.
     * A later call overwrites the earlier result, so the last change wins.
     */
    private void notifyToPreviousActivity() {
        Intent intent = new Intent();
        intent.putExtra("order", mOrder);
        intent.putExtra("payment", mPayment);
        getActivity().setResult(RESULT_UPDATE_STATUS, intent);
    }

    /**
     * Opens the tracking-and-message dialog and saves what is submitted through
     * Order.saveShippingInfo. After the success alert's done callback, it swaps in the returned
     * order data, rebuilds the list and sets the activity result. A failed save only shows the
     * server message and keeps the current data.
     */
    private void enterShippingTrackingAndMessage() {
        ShippingInfoDialog dialog = new ShippingInfoDialog(getActivity(), new ShippingInfoDialog.OnSubmitShippingInfoListener() {
            @Override
            public void onSubmit(String _trackingId, String _message) {
                Order.saveShippingInfo(getActivity(), mOrder.getUuid(), _trackingId, _message, new Order.OnOrderDetailResultListener() {
                    @Override
                    public void result(final Order _order, final List<OrderItem> _items, final Payment _payment, final ShoppingBank _shoppingBank, final User _user, Error _error) {
                        if (_error == null) {
                            simpleAlert(getString(R.string.save_shipping_info_success), new OnDoneSimpleAlertListener() {
                                @Override
                                public void onDone() {
                                    mOrder = _order;
                                    mItems = _items;
                                    mPayment = _payment;
                                    mShoppingBank = _shoppingBank;
                                    mUser = _user;

                                    _reloadData();
                                    notifyToPreviousActivity();
                                }
                            });
                        } else simpleAlert(_error.getMessage());
                    }
                });
            }
        });
        // The fields are prefilled after show() with the current tracking code and shipping
        // message, so an edit starts from what the server last returned.
        dialog.show();
        dialog.setTrackingNumber(mOrder.getTrackingCode());
        dialog.setMessage(mOrder.getShippingMessage());
    }

    /**
     * Re-fetches from the server. The view argument is not read, so code passes null.
     */
    @Override
    public void refresh(View view) {
        _getData();
    }

    /**
     * Public with a View parameter so it can serve as a click handler; the call itself waits on
     * the permission check.
     */
    public void phoneCall(View view) {
        checkCallPermissionAndDoIt();
    }

    /**
     * Opens a mail chooser addressed to the buyer's email through a mailto URI, with an empty
     * subject and the zero-padded order number in the body. Order 42 gives "Order Number:
     * #000042", while seven or more digits print unpadded, as "#1234567".
     */
    public void sendMail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mUser.getEmail(), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "Order Number: " + String.format("#%06d", mOrder.getOrderNumber()));
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Calls straight away when CALL_PHONE is held; otherwise it only asks for the permission. From
     * Android M the fragment's own requestPermissions is used, so the answer reaches this
     * fragment's onRequestPermissionsResult. Earlier versions go through ActivityCompat on the
     * activity.
     */
    private void checkCallPermissionAndDoIt() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        } else makeAPhoneCall();
    }

    /**
     * The grant results are not read here. makeAPhoneCall checks the permission again, so a
     * refusal ends in its toast instead of a call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) makeAPhoneCall();
    }

    /**
     * Dials the buyer's telephone directly with ACTION_CALL. A missing permission and any
     * exception thrown while building or starting the intent, such as no activity able to handle
     * it, both end in the same toast.
     */
    private void makeAPhoneCall() {
        try {
            String phoneNumber = "tel:" + mUser.getTelephone();
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);
        } catch (Exception e) { Toast.makeText(getActivity(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Builds every group header and row from the fragment's fields rather than from items of its
     * own, which is why getGroup and getChild return null and every id is 0. Views are matched to
     * positions only through the SECTION_* and ROW_* indices, so the list needs a new or notified
     * adapter after each _reloadData.
     */
    private class OrderDetailAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        /**
         * Whole-number format with thousands grouping; it rounds half to even, so 1234567.8
         * becomes "1,234,568".
         */
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        /**
         * Two fixed decimals with grouping. The pattern requires no integer digit, so 1234.5
         * becomes "1,234.50" but 0.5 becomes ".50" and 0 becomes ".00".
         */
        DecimalFormat mCurrencyformatter = new DecimalFormat("###,###,###.00");

        /**
         * Takes the inflater from the activity, so the adapter must only be created while the
         * fragment is attached.
         */
        public OrderDetailAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Dispatches by comparing the group position with each section index; absent sections hold
         * 999 and never match. Order detail has fixed rows 0 (status) and 1 (dates and totals),
         * shipping info uses the ROW_* indices, and items pass the child position on as the list
         * index. A combination that matches nothing gets an empty View.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
            if (groupPosition == SECTION_ORDER_DETAIL) {
                if (childPosition == 0) return getOrderStatusView(convertView, parent);
                else if (childPosition == 1) return getOrderDetailView(convertView, parent);
            } else if (groupPosition == SECTION_BUYER_INFO) return getCustomerInfoView(convertView, parent);
            else if (groupPosition == SECTION_BUYER_MESSAGE) return getCustomerMessageView(convertView, parent);
            else if (groupPosition == SECTION_SHIPPING_INFO) {
                if (childPosition == ROW_SHIPPING_INFO_METHOD) return getShippingInfoView(convertView, parent);
                else if (childPosition == ROW_SHIPPING_INFO_MESSAGE) return getShippingMessageView(convertView, parent);
            } else if (groupPosition == SECTION_SHIPPING_ADDRESS) return getShippingAddressView(convertView, parent);
            else if (groupPosition == SECTION_ORDER_SUMMARY) return getOrderSummaryView(convertView, parent);
            else if (groupPosition == SECTION_PAYMENT_INFO) return getPaymentInfoView(convertView, parent);
            else if (groupPosition == SECTION_ACTION) return getOrderActionView(convertView, parent);
            else if (groupPosition == SECTION_ORDER_ITEMS) return getOrderItemView(convertView, parent, childPosition);

            return new View(getActivity());
        }

        /**
         * These counts must agree with getChildView: two detail rows, one or two shipping rows,
         * one per order line, and one for each other present section. Any position that is not a
         * current section has no rows.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == SECTION_ORDER_DETAIL) return 2;
            else if (groupPosition == SECTION_BUYER_INFO) return 1;
            else if (groupPosition == SECTION_BUYER_MESSAGE) return 1;
            else if (groupPosition == SECTION_SHIPPING_ADDRESS) return 1;
            else if (groupPosition == SECTION_ORDER_ITEMS) return mItems == null? 0 : mItems.size();
            else if (groupPosition == SECTION_SHIPPING_INFO) return mTotalShippingInfoRow;
            else if (groupPosition == SECTION_ORDER_SUMMARY) return 1;
            else if (groupPosition == SECTION_PAYMENT_INFO) return 1;
            else if (groupPosition == SECTION_ACTION ) return 1;
            else return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * The number of sections assigned by the last _reloadData, or 0 before the first load.
         */
        @Override
        public int getGroupCount() {
            return mTotalSection;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Every header forces its group open when drawn, so all sections show expanded without
         * user action. The order-detail and summary groups get an empty header view, so their rows
         * appear with no title.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPosition);
            if (groupPosition == SECTION_ORDER_DETAIL || groupPosition == SECTION_ORDER_SUMMARY) return new View(getActivity());

            GroupViewHolder groupHolder;
            // The tag type is checked before reuse because a recycled header may be the untagged
            // empty View returned above; anything else is inflated anew.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof GroupViewHolder) {
                groupHolder = (GroupViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.group_order_detail, parent, false);
                groupHolder = new GroupViewHolder();
                groupHolder.lbl = (TextView) convertView.findViewById(R.id.lbl);
                groupHolder.lbl.setTypeface(AppController.getInstance().getTfBold());
            }

            // Setting the tag on both paths is needed for a newly inflated view and leaves a
            // reused one unchanged.
            convertView.setTag(groupHolder);

            // Order detail and summary returned early, so they need no title here. The
            // buyer-message title is fixed English text rather than a string resource.
            if (groupPosition == SECTION_BUYER_INFO) groupHolder.lbl.setText(R.string.group_customer_info);
            else if (groupPosition == SECTION_BUYER_MESSAGE) groupHolder.lbl.setText("Customer Message");
            else if (groupPosition == SECTION_SHIPPING_ADDRESS) groupHolder.lbl.setText(R.string.group_delivery_info);
            else if (groupPosition == SECTION_ORDER_ITEMS) groupHolder.lbl.setText(R.string.group_order_items);
            else if (groupPosition == SECTION_SHIPPING_INFO) groupHolder.lbl.setText(R.string.group_shipping_info);
            else if (groupPosition == SECTION_ACTION) groupHolder.lbl.setText(R.string.group_order_action);
            else if (groupPosition == SECTION_PAYMENT_INFO) groupHolder.lbl.setText(R.string.group_payment_info);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Detail, item, buyer and shipping-info rows are reported selectable; of these, the child
         * click listener in _outletObject acts only on buyer-info taps.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return (groupPosition == SECTION_ORDER_DETAIL || groupPosition == SECTION_ORDER_ITEMS || groupPosition == SECTION_BUYER_INFO || groupPosition == SECTION_SHIPPING_INFO);
        }

        /**
         * Headline row: status text, colour and icon chosen from the order status code, plus the
         * net total and the padded order number.
         */
        private View getOrderStatusView(View convertView, ViewGroup parent) {
            OrderStatusViewHolder holder;
            // Reused only if the recycled view carries this holder type. The adapter declares no
            // separate child view types, so a row of another layout may arrive here and is
            // replaced by a fresh inflation.
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof OrderStatusViewHolder) {
                holder = (OrderStatusViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_order_status, parent, false);
                holder = new OrderStatusViewHolder();
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
                holder.lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
                holder.lblPrice = (TextView) convertView.findViewById(R.id.lblPrice);
                holder.lblOrderNumber = (TextView) convertView.findViewById(R.id.lblOrderNumber);

                holder.lblStatus.setTypeface(AppController.getInstance().getTfBold());
                holder.lblPrice.setTypeface(AppController.getInstance().getTfBold());
                holder.lblOrderNumber.setTypeface(AppController.getInstance().getTfBold());
            }
            convertView.setTag(holder);

            // The net total is price plus shipping minus discount, shown without decimals right
            // after the shop currency code. Example: 1000 + 50 - 100.5 = 949.5, printed as "950".
            double totalPrice = mOrder.getTotalPrice() + mOrder.getShippingCost() - mOrder.getDiscount();
            holder.lblPrice.setText(getString(R.string.total_price)
                    + ": "
                    + AppController.getInstance().getShop().getCurrencyCode()
                    + formatter.format(totalPrice)
            );

            // Order 42 shows as "OID: #000042".
            holder.lblOrderNumber.setText(String.format("OID: #%06d", mOrder.getOrderNumber()));

            // Status codes map to labels, colours and icons: 0 checking stock, 1 unpaid, 2 payment
            // rejected, 3 payment under review, 4 preparing shipping, 5 shipped, 6 cancelled, 7
            // deleted, 8 expired, 9 processing payment, 99 ordered. A code not listed leaves the
            // status text empty and sets no colour or icon.
            String status = "";
            if (mOrder.getStatus() == 1) {
                status = getString(R.string.unpaid);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_unpaid);
            } else if (mOrder.getStatus() == 0) {
                status = getString(R.string.checking_stock);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_waited_for_check_stock);
            } else if (mOrder.getStatus() == 2) {
                status = getString(R.string.payment_rejected);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_payment_reject);
            } else if (mOrder.getStatus() == 3) {
                status = getString(R.string.review_payment);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_review_payment);
            } else if (mOrder.getStatus() == 4) {
                status = getString(R.string.prepare_shipping);
                holder.lblStatus.setTextColor(Color.rgb(0, 0, 214));
                holder.imgStatus.setImageResource(R.drawable.icon_status_prepare_shipping);
            } else if (mOrder.getStatus() == 5) {
                status = getString(R.string.shipped);
                holder.lblStatus.setTextColor(Color.rgb(0, 174, 0));
                holder.imgStatus.setImageResource(R.drawable.icon_status_shipped);
            } else if (mOrder.getStatus() == 6) {
                status = getString(R.string.canceled);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_cancelled);
            } else if (mOrder.getStatus() == 7) {
                status = getString(R.string.deleted);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_dark_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_deleted);
            } else if (mOrder.getStatus() == 8) {
                status = getString(R.string.expired);
                holder.lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_color));
                holder.imgStatus.setImageResource(R.drawable.icon_status_expired);
            } else if (mOrder.getStatus() == 99) {
                status = getString(R.string.ordered);
                holder.lblStatus.setTextColor(Color.rgb(0, 174, 0));
                holder.imgStatus.setImageResource(R.drawable.icon_status_ordered);
            } else if (mOrder.getStatus() == 9) {
                status = getString(R.string.processing_payment);
                holder.lblStatus.setTextColor(Color.rgb(0, 0, 214));
                holder.imgStatus.setImageResource(R.drawable.icon_status_processing_payment);
            }

            holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), status));

            return convertView;
        }

        /**
         * Second detail row. The created and updated strings are shown as the server sent them,
         * and total weight and quantity go through String.valueOf, so no unit or grouping is
         * added.
         */
        private View getOrderDetailView(View convertView, ViewGroup parent) {
            OrderDetailViewHolder holder;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof OrderDetailViewHolder) {
                holder = (OrderDetailViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_order_detail, parent, false);
                holder = new OrderDetailViewHolder();

                holder.lblCreatedLabel = (TextView) convertView.findViewById(R.id.lblCreatedLabel);
                holder.lblCreatedValue = (TextView) convertView.findViewById(R.id.lblCreatedValue);

                holder.lblUpdatedLabel = (TextView) convertView.findViewById(R.id.lblUpdatedLabel);
                holder.lblUpdatedValue = (TextView) convertView.findViewById(R.id.lblUpdatedValue);

                holder.lblTotalItemLabel = (TextView) convertView.findViewById(R.id.lblTotalItemLabel);
                holder.lblTotalItemValue = (TextView) convertView.findViewById(R.id.lblTotalItemValue);

                holder.lblTotalWeightLabel = (TextView) convertView.findViewById(R.id.lblTotalWeightLabel);
                holder.lblTotalWeightValue = (TextView) convertView.findViewById(R.id.lblTotalWeightValue);

                holder.lblCreatedLabel.setTypeface(AppController.getInstance().getTfBold());
                holder.lblCreatedValue.setTypeface(AppController.getInstance().getTfBold());
                holder.lblUpdatedLabel.setTypeface(AppController.getInstance().getTfBold());
                holder.lblUpdatedValue.setTypeface(AppController.getInstance().getTfBold());
                holder.lblTotalItemLabel.setTypeface(AppController.getInstance().getTfBold());
                holder.lblTotalItemValue.setTypeface(AppController.getInstance().getTfBold());
                holder.lblTotalWeightLabel.setTypeface(AppController.getInstance().getTfBold());
                holder.lblTotalWeightValue.setTypeface(AppController.getInstance().getTfBold());
            }
            convertView.setTag(holder);

            holder.lblCreatedValue.setText(mOrder.getCreated());
            holder.lblUpdatedValue.setText(mOrder.getUpdated());
            holder.lblTotalWeightValue.setText(String.valueOf(mOrder.getTotalWeight()));
            holder.lblTotalItemValue.setText(String.valueOf(mOrder.getTotalQuantity()));
            return convertView;
        }

        /**
         * Shows the buyer's message; this group exists only when that message is non-empty.
         */
        private View getCustomerMessageView(View convertView, ViewGroup parent) {
            CustomerMessageViewHolder holder;
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CustomerMessageViewHolder) {
                holder = (CustomerMessageViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_customer_message, parent, false);
                holder = new CustomerMessageViewHolder();

                holder.lblMessage = (TextView) convertView.findViewById(R.id.lblMessage);
                holder.lblMessage.setTypeface(AppController.getInstance().getTfBold());
            }

            convertView.setTag(holder);
            holder.lblMessage.setText(mOrder.getMessage());
            return convertView;
        }

        /**
         * Shows the buyer's first and last name joined by a space, the email, and the telephone
         * with a "Tel: " prefix. Tapping this row opens the contact chooser through the child
         * click listener.
         */
        private View getCustomerInfoView(View convertView, ViewGroup parent) {
            CustomerInfoViewHolder holder;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CustomerInfoViewHolder) {
                holder = (CustomerInfoViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_customer_info, parent, false);
                holder = new CustomerInfoViewHolder();
                holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
                holder.lblEmail = (TextView) convertView.findViewById(R.id.lblEmail);
                holder.lblTelephone = (TextView) convertView.findViewById(R.id.lblTelephone);

                holder.lblName.setTypeface(AppController.getInstance().getTfBold());
                holder.lblEmail.setTypeface(AppController.getInstance().getTfBold());
                holder.lblTelephone.setTypeface(AppController.getInstance().getTfBold());
            }

            convertView.setTag(holder);

            holder.lblName.setText(mUser.getName() + " " + mUser.getLastname());
            holder.lblEmail.setText(mUser.getEmail());
            holder.lblTelephone.setText("Tel: " + mUser.getTelephone());

            return convertView;
        }

        /**
         * Shipping method row, inflated anew on each call with no recycling. The tracking-code
         * line is removed from the layout when empty. The edit icon shows only for a shipped order
         * (status 5); for other statuses it is invisible but keeps its space. The icon opens the
         * same tracking dialog as the mark-as-shipped button.
         */
        private View getShippingInfoView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_shipping_info, parent, false);
            TextView lbl = view.findViewById(R.id.lbl);
            TextView lblTrackingCode = view.findViewById(R.id.lblTrackingCode);
            ImageView imgEdit = view.findViewById(R.id.imgEdit);
            
            lbl.setTypeface(AppController.getInstance().getTfBold());
            lblTrackingCode.setTypeface(AppController.getInstance().getTfBold());

            if (mOrder.getTrackingCode() != null && !TextUtils.isEmpty(mOrder.getTrackingCode())) {
                lblTrackingCode.setVisibility(View.VISIBLE);
                lblTrackingCode.setText(mOrder.getTrackingCode());
            } else lblTrackingCode.setVisibility(View.GONE);

            if (mOrder.getStatus() == 5) {
                imgEdit.setVisibility(View.VISIBLE);
            } else {
                imgEdit.setVisibility(View.INVISIBLE);
            }

            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { enterShippingTrackingAndMessage(); }
            });
            
            lbl.setText(mOrder.getShippingMethodName());
            return view;
        }

        /**
         * Shipping message row, present only when the order has a message. Its edit icon always
         * opens the tracking dialog, so the message can be changed.
         */
        private View getShippingMessageView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_shipping_message, parent, false);
            TextView lblHeader = view.findViewById(R.id.lblHeader);
            ImageView imgEdit = view.findViewById(R.id.imgEdit);
            TextView lbl = view.findViewById(R.id.lbl);

            lblHeader.setTypeface(AppController.getInstance().getTfBold());
            lbl.setTypeface(AppController.getInstance().getTfBold());
            lbl.setText(mOrder.getShippingMessage());

            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { enterShippingTrackingAndMessage(); }
            });
            return view;
        }
        
        /**
         * Delivery details from the order's own shipping fields, which are separate from the
         * buyer's contact data in the buyer-info group. This group is only created when the
         * shipping address is non-empty.
         */
        private View getShippingAddressView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_shipping_address, parent, false);
            TextView lblName = view.findViewById(R.id.lblName);
            TextView lblEmail = view.findViewById(R.id.lblEmail);
            TextView lblTelephone = view.findViewById(R.id.lblTelephone);
            TextView lblAddress = view.findViewById(R.id.lblAddress);
            TextView lblGPS = view.findViewById(R.id.lblGPS);

            lblName.setTypeface(AppController.getInstance().getTfBold());
            lblEmail.setTypeface(AppController.getInstance().getTfBold());
            lblTelephone.setTypeface(AppController.getInstance().getTfBold());
            lblAddress.setTypeface(AppController.getInstance().getTfBold());
            lblGPS.setTypeface(AppController.getInstance().getTfBold());
            
            lblName.setText(mOrder.getShippingReceiver());
            lblEmail.setText(mOrder.getShippingEmail());
            lblTelephone.setText(mOrder.getShippingTelephone());
            lblAddress.setText(mOrder.getShippingAddress());
            lblGPS.setClickable(true);

            lblTelephone.setClickable(true);
            lblTelephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the order's shipping telephone, not the buyer's. Without the call
                    // permission it is asked for, and the call waits for the next tap.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrder.getShippingTelephone()));
                    startActivity(intent);
                }
            });

            // Coordinates are shown only when both latitude and longitude are non-empty; otherwise
            // the line is removed from the layout. When shown as "lat,lng", a tap opens a Google
            // Maps directions URL with that point as destination, handled by whichever app takes
            // ACTION_VIEW for it.
            if (TextUtils.isEmpty(mOrder.getShippingLatitude()) || TextUtils.isEmpty(mOrder.getShippingLongitude())) {
                lblGPS.setText("-");
                lblGPS.setVisibility(View.GONE);
            } else {
                lblGPS.setText(mOrder.getShippingLatitude() + "," + mOrder.getShippingLongitude());
                lblGPS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://maps.google.com/maps?daddr=" + mOrder.getShippingLatitude() + "," + mOrder.getShippingLongitude();
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });
                lblGPS.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Price breakdown with two decimals, each value prefixed by the shop currency code. Total
         * 1000, shipping 50 and discount 100.5 give a net of "949.50". The net uses the same
         * formula as the headline row, which shows it rounded to a whole number.
         */
        private View getOrderSummaryView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_order_summary, parent, false);

            TextView lblTotalPriceLabel = view.findViewById(R.id.lblTotalPriceLabel);
            TextView lblTotalPriceValue = view.findViewById(R.id.lblTotalPriceValue);
            TextView lblShippingCostLabel = view.findViewById(R.id.lblShippingCostLabel);
            TextView lblShippingCostValue = view.findViewById(R.id.lblShippingCostValue);
            TextView lblDiscountLabel = view.findViewById(R.id.lblDiscountLabel);
            TextView lblDiscountValue = view.findViewById(R.id.lblDiscountValue);
            TextView lblNetPriceLabel = view.findViewById(R.id.lblNetPriceLabel);
            TextView lblNetPriceValue = view.findViewById(R.id.lblNetPriceValue);

            lblTotalPriceLabel.setTypeface(AppController.getInstance().getTfBold());
            lblTotalPriceValue.setTypeface(AppController.getInstance().getTfBold());
            lblShippingCostLabel.setTypeface(AppController.getInstance().getTfBold());
            lblShippingCostValue.setTypeface(AppController.getInstance().getTfBold());
            lblDiscountLabel.setTypeface(AppController.getInstance().getTfBold());
            lblDiscountValue.setTypeface(AppController.getInstance().getTfBold());
            lblNetPriceLabel.setTypeface(AppController.getInstance().getTfBold());
            lblNetPriceValue.setTypeface(AppController.getInstance().getTfBold());

            lblTotalPriceValue.setText(String.format("%s%s", AppController.getInstance().getShop().getCurrencyCode(), mCurrencyformatter.format(mOrder.getTotalPrice())));
            lblShippingCostValue.setText(String.format("%s%s", AppController.getInstance().getShop().getCurrencyCode(), mCurrencyformatter.format(mOrder.getShippingCost())));
            lblDiscountValue.setText(String.format("%s%s", AppController.getInstance().getShop().getCurrencyCode(), mCurrencyformatter.format(mOrder.getDiscount())));
            lblNetPriceValue.setText(String.format("%s%s", AppController.getInstance().getShop().getCurrencyCode(), mCurrencyformatter.format(mOrder.getTotalPrice() + mOrder.getShippingCost() - mOrder.getDiscount())));

            return view;
        }

        /**
         * Action row, shown only for orders still open to change. Delete is always offered.
         * Mark-as-shipped appears only while the order is preparing shipping (status 4) and leads
         * to the tracking dialog, whose save reloads the order.
         */
        private View getOrderActionView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_order_action, parent, false);
            Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
            Button btnMarkAsShipped = (Button) view.findViewById(R.id.btnMarkAsShipped);

            btnDelete.setTypeface(AppController.getInstance().getTfBold());
            btnMarkAsShipped.setTypeface(AppController.getInstance().getTfBold());

            if (mOrder.getStatus() == 4)
                btnMarkAsShipped.setVisibility(View.VISIBLE);
            else btnMarkAsShipped.setVisibility(View.GONE);

            // Delete asks for confirmation and calls Order.delete. After the success alert's
            // callback, it stores the returned order data and rebuilds; if the returned status is
            // 7, the action section disappears on that rebuild. A failure shows only the server
            // message.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yesNoAlert(getString(R.string.delete_order_message), new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            Order.delete(getActivity(), mOrder.getUuid(), new Order.OnOrderDetailResultListener() {
                                @Override
                                public void result(final Order _order, final List<OrderItem> _items, final Payment _payment, final ShoppingBank _shoppingBank, final User _user, Error _error) {
                                    if (_error == null) {
                                        simpleAlert(getString(R.string.delete_order_success), new OnDoneSimpleAlertListener() {
                                            @Override
                                            public void onDone() {
                                                mOrder = _order;
                                                mItems = _items;
                                                mPayment = _payment;
                                                mShoppingBank = _shoppingBank;
                                                mUser = _user;

                                                _reloadData();
                                                notifyToPreviousActivity();
                                            }
                                        });
                                    } else simpleAlert(_error.getMessage());
                                }
                            });
                        }
                    });
                }
            });

            btnMarkAsShipped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterShippingTrackingAndMessage();
                }
            });

            return view;
        }

        /**
         * One order line per child position, taken by index from mItems, so the child count must
         * match mItems.size().
         */
        private View getOrderItemView(View convertView, ViewGroup parent, int childPosition) {
            OrderItem item = mItems.get(childPosition);

            OrderItemViewHolder holder;
            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof OrderItemViewHolder) {
                holder = (OrderItemViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.cell_product_item, parent, false);
                holder = new OrderItemViewHolder();

                holder.imgItem = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.lblSKU = (TextView) convertView.findViewById(R.id.lblSKU);
                holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
                holder.lblPrice = (TextView) convertView.findViewById(R.id.lblPrice);
                holder.lblSKU.setTypeface(AppController.getInstance().getTfBold());
                holder.lblName.setTypeface(AppController.getInstance().getTfBold());
                holder.lblPrice.setTypeface(AppController.getInstance().getTfBold());

                // Sets the image height to two thirds of its layout width, a 3:2 frame: width 300
                // gives height 200. This runs only on inflation, since a recycled holder keeps the
                // adjusted params.
                int height = (int)(holder.imgItem.getLayoutParams().width / 1.5f);
                ViewGroup.LayoutParams lp = holder.imgItem.getLayoutParams();
                lp.height = height;
                holder.imgItem.setLayoutParams(lp);
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // The progress bar is always hidden; NetworkImageView loads the image without it.
            holder.progressBar.setVisibility(View.GONE);
            convertView.setTag(holder);

            holder.lblSKU.setText(String.format("SKU: %s", item.getCode()));
            holder.lblName.setText(item.getName());
            // Shows unit price, quantity and line total: 12.5 x 3 prints "12.50 x 3 = 37.50".
            holder.lblPrice.setText(String.format("%s x %s = %s", mCurrencyformatter.format(item.getPrice()), formatter.format(item.getQuantity()), mCurrencyformatter.format(item.getPrice() * item.getQuantity())));

            // A line without an image sets the placeholder and a null URL. This clears any URL
            // left by a recycled row, so the placeholder shows instead.
            if (item.getImage() != null)
                holder.imgItem.setImageUrl(item.getImage().mediumURL, AppController.getInstance().getImageLoader());
            else {
                holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imgItem.setImageUrl(null, AppController.getInstance().getImageLoader());
            }

            return convertView;
        }

        /**
         * Payment panel, built fresh on each call, whose layout depends on the payment subclass.
         * Credit-card payments show as verified with amount and paid time only. Money transfers
         * show bank, inform time, attachment and message, and offer approve and reject while
         * unverified. Any other payment type keeps only what the layout itself shows.
         */
        private View getPaymentInfoView(View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.cell_payment_info, parent, false);

            View viewInformDateTime = view.findViewById(R.id.viewInformDateTime);
            View viewBank = view.findViewById(R.id.viewBank);
            View viewAttachment = view.findViewById(R.id.viewAttachment);
            View viewMessage = view.findViewById(R.id.viewMessage);
            View viewAction = view.findViewById(R.id.viewAction);

            TextView lblChannelLabel = view.findViewById(R.id.lblChannelLabel);
            TextView lblChannelValue = view.findViewById(R.id.lblChannelValue);
            TextView lblPaidDateTimeLabel = view.findViewById(R.id.lblPaidDateTimeLabel);
            TextView lblPaidDateTimeValue = view.findViewById(R.id.lblPaidDateTimeValue);
            TextView lblInformDateTimeLabel = view.findViewById(R.id.lblInformDateTimeLabel);
            TextView lblInformDateTimeValue = view.findViewById(R.id.lblInformDateTimeValue);
            TextView lblBankLabel = view.findViewById(R.id.lblBankLabel);
            TextView lblBankValue = view.findViewById(R.id.lblBankValue);
            TextView lblAmountLabel = view.findViewById(R.id.lblAmountLabel);
            TextView lblAmountValue = view.findViewById(R.id.lblAmountValue);
            TextView lblAttachmentLabel = view.findViewById(R.id.lblAttachmentLabel);
            TextView lblMessageLabel = view.findViewById(R.id.lblMessageLabel);
            TextView lblStatusLabel = view.findViewById(R.id.lblStatusLabel);
            TextView lblStatusValue = view.findViewById(R.id.lblStatusValue);

            ImageView imgAttachment = view.findViewById(R.id.imgAttachment);
            ImageView imgMessage = view.findViewById(R.id.imgMessage);

            Button btnApprove = view.findViewById(R.id.btnApprove);
            Button btnReject = view.findViewById(R.id.btnReject);

            lblChannelLabel.setTypeface(AppController.getInstance().getTfBold());
            lblChannelValue.setTypeface(AppController.getInstance().getTfBold());
            lblPaidDateTimeLabel.setTypeface(AppController.getInstance().getTfBold());
            lblPaidDateTimeValue.setTypeface(AppController.getInstance().getTfBold());
            lblInformDateTimeLabel.setTypeface(AppController.getInstance().getTfBold());
            lblInformDateTimeValue.setTypeface(AppController.getInstance().getTfBold());
            lblBankLabel.setTypeface(AppController.getInstance().getTfBold());
            lblBankValue.setTypeface(AppController.getInstance().getTfBold());
            lblAmountLabel.setTypeface(AppController.getInstance().getTfBold());
            lblAmountValue.setTypeface(AppController.getInstance().getTfBold());
            lblAttachmentLabel.setTypeface(AppController.getInstance().getTfBold());
            lblMessageLabel.setTypeface(AppController.getInstance().getTfBold());
            lblStatusLabel.setTypeface(AppController.getInstance().getTfBold());
            lblStatusValue.setTypeface(AppController.getInstance().getTfBold());

            btnApprove.setTypeface(AppController.getInstance().getTfBold());
            btnReject.setTypeface(AppController.getInstance().getTfBold());

            // Credit-card payments hide the action, inform-time, bank, attachment and message rows
            // and are always labelled verified.
            if (mPayment instanceof PaymentCreditCard) {
                viewAction.setVisibility(View.GONE);
                viewInformDateTime.setVisibility(View.GONE);
                viewBank.setVisibility(View.GONE);
                viewAttachment.setVisibility(View.GONE);
                viewMessage.setVisibility(View.GONE);

                lblChannelValue.setText(R.string.credit_card);
                lblStatusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_color));
                lblStatusValue.setText(R.string.verified);

                // The amount arrives as a string. It is formatted when it parses, so "1500"
                // becomes "1,500.00", and is shown as received otherwise.
                try {
                    double amount = Double.parseDouble(mPayment.getAmount());
                    lblAmountValue.setText(mCurrencyformatter.format(amount));
                } catch (Exception e) {
                    lblAmountValue.setText(mPayment.getAmount());
                }

                // Card payments join date and time with one space, without the seconds added for
                // transfers.
                lblPaidDateTimeValue.setText(mPayment.getPaymentDate() + " " + mPayment.getPaymentTime());
            } else if (mPayment instanceof PaymentMoneyTransfer) {

                lblChannelValue.setText(R.string.money_transfer);

                // Transfer status 1 means verified, with no actions; 0 means unverified and shows
                // approve and reject. Other values change neither the action row nor the status
                // label.
                if (mPayment.getStatus() == 1) {
                    viewAction.setVisibility(View.GONE);
                    lblStatusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_color));
                    lblStatusValue.setText(R.string.verified);
                } else if (mPayment.getStatus() == 0) {
                    viewAction.setVisibility(View.VISIBLE);
                    lblStatusValue.setTextColor(Color.RED);
                    lblStatusValue.setText(R.string.unverify);

                    // Approve and reject follow the same path. Each asks for confirmation and
                    // sends the order and payment UUIDs read at click time. On success it stores
                    // the returned data, rebuilds and sets the activity result; on failure it
                    // shows only the server message.
                    btnApprove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            yesNoAlert(getString(R.string.approve_payment_message), new OnDoneSimpleAlertListener() {
                                @Override
                                public void onDone() {
                                    Order.verifyPayment(getActivity(), mOrder.getUuid(), mPayment.getUuid(), new Order.OnOrderDetailResultListener() {
                                        @Override
                                        public void result(final Order _order, final List<OrderItem> _items, final Payment _payment, final ShoppingBank _shoppingBank, final User _user, Error _error) {
                                            if (_error == null) {
                                                simpleAlert(getString(R.string.approve_payment_success), new OnDoneSimpleAlertListener() {
                                                    @Override
                                                    public void onDone() {
                                                        mOrder = _order;
                                                        mItems = _items;
                                                        mPayment = _payment;
                                                        mShoppingBank = _shoppingBank;
                                                        mUser = _user;

                                                        _reloadData();
                                                        notifyToPreviousActivity();
                                                    }
                                                });
                                            } else simpleAlert(_error.getMessage());
                                        }
                                    });
                                }
                            });
                        }
                    });

                    btnReject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            yesNoAlert(getString(R.string.reject_payment_message), new OnDoneSimpleAlertListener() {
                                @Override
                                public void onDone() {
                                    Order.rejectPayment(getActivity(), mOrder.getUuid(), mPayment.getUuid(), new Order.OnOrderDetailResultListener() {
                                        @Override
                                        public void result(final Order _order, final List<OrderItem> _items, final Payment _payment, final ShoppingBank _shoppingBank, final User _user, Error _error) {
                                            if (_error == null) {
                                                simpleAlert(getString(R.string.reject_payment_success), new OnDoneSimpleAlertListener() {
                                                    @Override
                                                    public void onDone() {
                                                        mOrder = _order;
                                                        mItems = _items;
                                                        mPayment = _payment;
                                                        mShoppingBank = _shoppingBank;
                                                        mUser = _user;

                                                        _reloadData();
                                                        notifyToPreviousActivity();
                                                    }
                                                });
                                            } else simpleAlert(_error.getMessage());
                                        }
                                    });
                                }
                            });
                        }
                    });
                }

                // The paid time gets ":00" appended as seconds, so "14:30" shows as "14:30:00"
                // after the date.
                lblPaidDateTimeValue.setText(String.format("%s %s:00", mPayment.getPaymentDate(), mPayment.getPaymentTime()));
                // The inform time is the payment record's creation string.
                lblInformDateTimeValue.setText(mPayment.getCreated());

                // A missing bank record shows the undefined label instead of a bank name.
                if (mShoppingBank == null) {
                    lblBankValue.setText(R.string.undefined);
                } else {
                    lblBankValue.setText(mShoppingBank.getBankName());
                }

                // Transfer amounts are shown exactly as received, without the currency formatting
                // used for card payments.
                lblAmountValue.setText(mPayment.getAmount());
                // The instanceof check above guarantees this cast, and the final local lets the
                // listeners below capture it.
                final PaymentMoneyTransfer paymentMoneyTransfer = (PaymentMoneyTransfer) mPayment;
                if (paymentMoneyTransfer.getAttachment() != null) {
                    imgAttachment.setImageResource(R.drawable.attachment);
                    imgAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(paymentMoneyTransfer.getAttachment().hdURL), "image/*");
                            startActivity(intent);
                        }
                    });
                } else imgAttachment.setImageResource(R.drawable.no_have);

                // A non-empty transfer message opens in an alert on tap; otherwise the placeholder
                // icon is used.
                if (paymentMoneyTransfer.getMessage() != null && !TextUtils.isEmpty(paymentMoneyTransfer.getMessage())) {
                    imgMessage.setImageResource(R.drawable.message);
                    imgMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            simpleAlert(getString(R.string.payment_message), paymentMoneyTransfer.getMessage());
                        }
                    });
                } else imgMessage.setImageResource(R.drawable.no_have);
            }

            return view;
        }

        /**
         * View holders keep each layout's looked-up views in the root view's tag. Their class is
         * what the reuse checks test, so each recycled layout needs its own holder type.
         */
        private class OrderStatusViewHolder {
            public TextView lblStatus;
            public TextView lblPrice;
            public ImageView imgStatus;
            public TextView lblOrderNumber;
        }

        private class CustomerMessageViewHolder {
            public TextView lblMessage;
        }

        private class OrderDetailViewHolder {
            public TextView lblCreatedLabel;
            public TextView lblUpdatedLabel;
            public TextView lblTotalItemLabel;
            public TextView lblTotalWeightLabel;
            public TextView lblUpdatedValue;
            public TextView lblTotalItemValue;
            public TextView lblTotalWeightValue;
            public TextView lblCreatedValue;
        }

        private class CustomerInfoViewHolder {
            public TextView lblName;
            public TextView lblEmail;
            public TextView lblTelephone;
        }

        /**
         * Holder for titled section headers; untitled headers are empty Views with no tag.
         */
        private class GroupViewHolder {
            public TextView lbl;
        }

        /**
         * Holder for order-line rows; the image's 3:2 size is set once, when this holder is
         * created.
         */
        private class OrderItemViewHolder {
            public NetworkImageView imgItem;
            public TextView lblSKU;
            public TextView lblName;
            public TextView lblPrice;
            public ProgressBar progressBar;
        }
    }
}
