/*
 * Robolectric tests of the order list on the main screen and of the order detail screen, run
 * against the stub shop server. They cover paging, the sections shown, the buyer contact actions,
 * delete and ship, the display of each status, and the number formats. Each test signs in, builds
 * the screens, and waits for list or dialog state before it asserts. Changes on the server side
 * are read back through find(), which looks up a uuid in the server's JSON state. The detail
 * screen is an expandable list whose groups are found by their shown title, and results go back to
 * the main screen by hand through delivered().
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.OrderDetailActivity;
import com.garronia.manager.dialog.ShippingInfoDialog;
import com.garronia.manager.models.Order;
import com.garronia.manager.my.AppController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.server.ShopServer;

/** J6-J9: order list, order detail, delete, ship; and the rules they show. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends ServerTest {

    /**
     * These are the text colours the status label must show; ORANGE and RED are ARGB literals with
     * full alpha, and Color.rgb also gives full alpha to BLUE and GREEN, so all four compare equal
     * to getCurrentTextColor().
     */
    static final int ORANGE = 0xFFFF8C00, RED = 0xFFB00000, BLUE = Color.rgb(0, 0, 214), GREEN = Color.rgb(0, 174, 0);
    /** Status code -> text, colour and icon, the same on both screens. */
    private static final Map<Integer, List<Object>> STATUS = Map.ofEntries(
            Map.entry(0, List.of("Checking stock", ORANGE, R.drawable.icon_status_waited_for_check_stock)),
            Map.entry(1, List.of("Unpaid", ORANGE, R.drawable.icon_status_unpaid)),
            Map.entry(2, List.of("Payment rejected", RED, R.drawable.icon_status_payment_reject)),
            Map.entry(3, List.of("Review payment", ORANGE, R.drawable.icon_status_review_payment)),
            Map.entry(4, List.of("Prepare shipping", BLUE, R.drawable.icon_status_prepare_shipping)),
            Map.entry(5, List.of("Shipped", GREEN, R.drawable.icon_status_shipped)),
            Map.entry(6, List.of("Canceled", RED, R.drawable.icon_status_cancelled)),
            Map.entry(7, List.of("Deleted", RED, R.drawable.icon_status_deleted)),
            Map.entry(8, List.of("Expired", Color.BLACK, R.drawable.icon_status_expired)),
            Map.entry(9, List.of("Processing payment", BLUE, R.drawable.icon_status_processing_payment)),
            Map.entry(99, List.of("Ordered", GREEN, R.drawable.icon_status_ordered)));

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    @Test
    public void orderListShowsRowsPagesToAnEmptyPageAndOpensAnOrder() {
        // Only requests to the order list path are counted, so the counts below are pages asked
        // for.
        TestSupport.Requests calls = TestSupport.countRequests("/getOrders/");
        ListView list = mainList();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("54", "OID: #001014", "Mei Chen"), texts(row, R.id.lblAmount, R.id.lblOrderNumber, R.id.lblUser));
        assertStatus(row, 4);
        // The first page of 10 rows came from a single request.
        assertEquals(1, calls.queued);

        String token = AppController.getInstance().getMember().getSessionToken();
        // With the token broken, the next page request fails, and the alert that it raises is
        // dismissed before the real token is put back.
        AppController.getInstance().getMember().setSessionToken("expired");
        scrollToEnd(list);
        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        press(AlertDialog.BUTTON_NEGATIVE);
        AppController.getInstance().getMember().setSessionToken(token);
        // The failed page is asked for again and now succeeds: the list grows to 14 rows after
        // requests one, two and three.
        scrollToEnd(list);
        TestSupport.waitUntil(() -> list.getCount() == 14);
        // The fourth request returns an empty page; one more scroll must not send a fifth.
        scrollToEnd(list);
        TestSupport.waitUntil(() -> calls.queued == 4);
        scrollToEnd(list);
        assertEquals(4, calls.queued);

        // Row 2 holds order-1012, and the short class name is relative to the app package, hence
        // the leading dot.
        Intent open = tap(list, 2);
        assertEquals(".activity.OrderDetailActivity order-1012", open.getComponent().getShortClassName() + " " + open.getStringExtra("order_uuid"));
    }

    @Test
    public void orderDetailShowsItsSectionsAndContactsTheBuyer() {
        OrderDetailActivity detail = openDetail("order-1004");
        // The two "" entries are the untitled groups: the order header at the top and the price
        // summary after the items.
        assertEquals(List.of("", "Customer", "Customer Message", "Delivery address", "Order items", "", "Shipping", "Payment", "Actions"),
                titles(detail));
        assertEquals(List.of("Joanna Park"), texts(row(detail, "Customer", 0), R.id.lblName));
        View item = row(detail, "Order items", 0);
        // The row is measured at a width of 480 and laid out so that its image view gets a size
        // and loads its picture; a null bitmap maps to 0 so the assertion fails instead of
        // throwing.
        item.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        Bitmap picture = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.imgItem)).getDrawable()).getBitmap();
        assertEquals(R.drawable.noimage_3column, picture == null ? 0 : shadowOf(picture).getCreatedFromResId());
        // The SKU must show its percent sign just as it is stored.
        assertEquals(List.of("SKU: LAMP-10%"), texts(item, R.id.lblSKU));

        // Group 1 is Customer; the tap opens a dialog that offers a phone call or, through its
        // negative button, e-mail.
        tapChild(detail, 1, 0);
        assertEquals("Phone call", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, and its
        // mailto data holds the address.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("joanna.park@mail.test", mail.getData().getSchemeSpecificPart());

        View address = row(detail, "Delivery address", 0);
        address.findViewById(R.id.lblTelephone).performClick();
        // Without the permission, the first tap only asks for CALL_PHONE, which Robolectric
        // records as a started permission request; after the grant, the same tap places the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(shadowOf(detail).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        address.findViewById(R.id.lblTelephone).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+1 555 0204", call.getAction() + " " + call.getData());
        address.findViewById(R.id.lblGPS).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        // The map intent passes the destination as a daddr query with six decimal places.
        assertEquals(Intent.ACTION_VIEW + " 40.716800,-74.010000", map.getAction() + " " + map.getData().getQueryParameter("daddr"));
    }

    @Test
    public void deleteAfterYesReloadsWithoutActionsAndUpdatesTheListRow() {
        ListView list = mainList();
        // Row 8 of the first page is order-1006, the order that is deleted on the server below.
        Intent open = tap(list, 8);
        OrderDetailActivity detail = openDetail(open);

        row(detail, "Actions", 0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Delete this order?", TestSupport.alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> "The order was deleted".equals(TestSupport.alertMessage()));
        // Status 7 is Deleted in STATUS; the detail reloads only after the second OK closes the
        // success alert.
        assertEquals(7, find(server, "orders", "order-1006").get("status").getAsInt());
        press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(titles(detail).contains("Actions"));
        assertStatus(row(detail, 0, 0), 7);
        // Handing the detail's result back to the main screen updates that row in place, with no
        // new list load.
        shadowOf((MainActivity) list.getContext()).receiveResult(open, shadowOf(detail).getResultCode(), delivered(detail));
        assertStatus(list.getAdapter().getView(8, null, list), 7);
    }

    @Test
    public void markAsShippedSavesTrackingAndTheEditIconShowsIt() {
        OrderDetailActivity detail = openDetail("order-1007");
        row(detail, "Actions", 0).findViewById(R.id.btnMarkAsShipped).performClick();
        ShippingInfoDialog dialog = (ShippingInfoDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtTrackingCode)).setText(" TRK-1007 ");
        ((EditText) dialog.findViewById(R.id.txtMessage)).setText("Parcel locker 12");
        dialog.findViewById(R.id.btnSubmit).performClick();

        TestSupport.waitUntil(() -> "The shipping information was saved".equals(TestSupport.alertMessage()));
        JsonObject saved = find(server, "orders", "order-1007");
        // The status is read as a raw JSON number, so it prints as 5, which is Shipped.
        assertEquals("5 TRK-1007 Parcel locker 12", saved.get("status") + " " + saved.get("tracking_code").getAsString()
                + " " + saved.get("shipping_message").getAsString());
        press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(titles(detail).contains("Actions"));
        // Result code 1000 is what a save gives; the order sent back already carries the new
        // status.
        assertEquals(1000, shadowOf(detail).getResultCode());
        assertEquals(5, ((Order) delivered(detail).getParcelableExtra("order")).getStatus());
        View shipping = row(detail, "Shipping", 0);
        assertEquals(List.of("TRK-1007"), texts(shipping, R.id.lblTrackingCode));
        shipping.findViewById(R.id.imgEdit).performClick();
        // The edit dialog opens with the saved values filled in; android.R.id.content is the
        // dialog's content view, so both fields are searched inside it.
        assertEquals(List.of("TRK-1007", "Parcel locker 12"),
                texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txtTrackingCode, R.id.txtMessage));
    }

    @Test
    public void sectionsAppearOnlyForTheDataAnOrderHas() {
        // An order shows only the groups it has data for; order-1001 has no message, address,
        // shipping or payment, and order-1013 has no actions.
        assertEquals(List.of("", "Customer", "Order items", "", "Actions"), titles(openDetail("order-1001")));
        assertEquals(List.of("", "Customer", "Customer Message", "Order items", "", "Payment"), titles(openDetail("order-1013")));

        OrderDetailActivity shipped = openDetail("order-1008");
        assertEquals(List.of("", "Customer", "Delivery address", "Order items", "", "Shipping", "Payment"), titles(shipped));
        assertEquals(List.of("Express Courier", "TRK-1008-XY"), texts(row(shipped, "Shipping", 0), R.id.lbl, R.id.lblTrackingCode));
        // A shipped order's Shipping group has a second child holding the shipping message.
        assertEquals(List.of("Left at the front desk."), texts(row(shipped, "Shipping", 1), R.id.lbl));

        OrderDetailActivity unpaid = openDetail("order-1002");
        // The unpaid order's Shipping group has a single child, its edit icon is hidden but still
        // takes space, and both the map link and the mark-as-shipped button are gone.
        assertEquals(1, list(unpaid).getExpandableListAdapter().getChildrenCount(titles(unpaid).indexOf("Shipping")));
        assertEquals(View.INVISIBLE, row(unpaid, "Shipping", 0).findViewById(R.id.imgEdit).getVisibility());
        assertEquals(View.GONE, row(unpaid, "Delivery address", 0).findViewById(R.id.lblGPS).getVisibility());
        assertEquals(View.GONE, row(unpaid, "Actions", 0).findViewById(R.id.btnMarkAsShipped).getVisibility());
    }

    @Test
    public void buyerContactOffersOnlyTheChannelsTheBuyerHas() {
        // The permission is granted up front so that choosing the phone places the call at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        OrderDetailActivity phoneOnly = openDetail("order-1013");
        tapChild(phoneOnly, 1, 0);
        // With the phone only, the dialog's negative button reads Cancel, and only the positive
        // one starts a call.
        assertEquals("Cancel", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:+1 555 0224", shadowOf(phoneOnly).getNextStartedActivity().getData().toString());

        OrderDetailActivity mailOnly = openDetail("order-1012");
        tapChild(mailOnly, 1, 0);
        assertEquals("Send e-mail", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // With the e-mail only, the negative button is Cancel, and pressing it starts nothing.
        assertNull(shadowOf(mailOnly).getNextStartedActivity());

        tapChild(openDetail("order-1010"), 1, 0);
        // With neither channel, the buyer contact tap shows only a message.
        assertEquals("The buyer has neither an e-mail nor a telephone number", TestSupport.alertMessage());
    }

    @Test
    public void everyStatusShowsItsTextColourAndIconInTheListAndTheDetail() {
        ListView list = mainList();
        scrollToEnd(list);
        // Waits for the second page, so all 14 orders are checked.
        TestSupport.waitUntil(() -> list.getCount() == 14);
        TreeSet<Integer> shown = new TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            String uuid = ((Order) list.getAdapter().getItem(i)).getUuid();
            int status = find(server, "orders", uuid).get("status").getAsInt();
            assertStatus(list.getAdapter().getView(i, null, list), status);
            // The detail screen is opened only the first time each status is seen; shown collects
            // every code, and it must end up equal to every key of STATUS.
            if (shown.add(status)) assertStatus(row(openDetail(uuid), 0, 0), status);
        }
        assertEquals(STATUS.keySet(), shown);
    }

    @Test
    public void amountsAreWholeInTheListAndTwoDecimalInTheSummary() {
        ListView list = mainList();
        // The list rounds amounts to whole numbers and groups thousands: 1,100 and 68.
        assertEquals(List.of("1,100"), texts(list.getAdapter().getView(2, null, list), R.id.lblAmount));
        assertEquals(List.of("68"), texts(list.getAdapter().getView(3, null, list), R.id.lblAmount));

        OrderDetailActivity detail = openDetail("order-1012");
        assertEquals(List.of("Total price: $1,100"), texts(row(detail, 0, 0), R.id.lblPrice));
        // The summary is the last untitled group; 1,098.00 plus 12.00 shipping minus a 10.00
        // discount gives the net price of 1,100.00.
        assertEquals(List.of("$1,098.00", "$12.00", "$10.00", "$1,100.00"), texts(row(detail, titles(detail).lastIndexOf(""), 0),
                R.id.lblTotalPriceValue, R.id.lblShippingCostValue, R.id.lblDiscountValue, R.id.lblNetPriceValue));
        // An item line shows the unit price times the quantity: 54.90 x 20 = 1,098.00.
        assertEquals(List.of("54.90 x 20 = 1,098.00"), texts(row(detail, "Order items", 0), R.id.lblPrice));
    }

    @Test
    public void aFailedLoadOffersARetryAndNoClosesTheScreen() {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_uuid", "order-9999")).setup().get();
        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        // The server's error text is followed by the retry question in the same alert; No finishes
        // the screen.
        assertEquals("Unknown order Try again?", TestSupport.alertMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(detail.isFinishing());
    }

    // ----- Helpers (PaymentTest uses them too) -----

    /** The server's order or payment with this uuid, as it stands now. */
    static JsonObject find(ShopServer server, String array, String uuid) {
        // Reads the live server state on each call, so changes made by the screens show up.
        for (JsonElement item : server.state().getAsJsonArray(array)) {
            if (item.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return item.getAsJsonObject();
        }
        // A missing uuid fails the test, with the uuid as the message.
        throw new AssertionError(uuid);
    }

    /** The order list of a new main screen, once its first page is in. */
    private static ListView mainList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // Ten rows means the first page has arrived.
        TestSupport.waitUntil(() -> list.getCount() == 10);
        return list;
    }

    static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<>();
        // Values come back in the order of the ids given, which is the order the assertions list
        // them in.
        for (int id : ids) texts.add(((TextView) view.findViewById(id)).getText().toString());
        return texts;
    }

    private static void assertStatus(View row, int status) {
        TextView label = row.findViewById(R.id.lblStatus);
        // Strips the "Status: " prefix, then compares text, colour and icon resource together
        // against the STATUS entry.
        assertEquals(STATUS.get(status), List.of(label.getText().toString().replace("Status: ", ""), label.getCurrentTextColor(),
                shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId()));
    }

    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        // Idling the main looper runs the scroll callback that asks for the next page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the row into view, taps it and answers the screen it opens for a result. */
    static Intent tap(ListView list, int position) {
        // Selecting and idling first makes the row a laid-out child; getChildAt takes an index
        // counted from the first visible row, not the adapter position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        return shadowOf((Activity) list.getContext()).getNextStartedActivityForResult().intent;
    }

    /** The detail screen's result as the caller gets it: through a Parcel, as Android delivers it. */
    static Intent delivered(Activity detail) {
        Parcel parcel = Parcel.obtain();
        // The Parcel round trip rebuilds the parcelable extras as fresh objects, the way the
        // caller would receive them; the position must be reset to 0 before reading back.
        shadowOf(detail).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static OrderDetailActivity openDetail(String uuid) {
        return openDetail(new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_uuid", uuid));
    }

    static OrderDetailActivity openDetail(Intent intent) {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        // Returns once the order has loaded and built at least one group.
        TestSupport.waitUntil(() -> list(detail).getExpandableListAdapter().getGroupCount() > 0);
        return detail;
    }

    private static ExpandableListView list(Activity detail) {
        return detail.findViewById(R.id.listView);
    }

    /** Each group's title as shown; "" for the untitled order and summary groups. */
    static List<String> titles(Activity detail) {
        ExpandableListView list = list(detail);
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View header = list.getExpandableListAdapter().getGroupView(g, true, null, list);
            // Untitled groups use a header that is not a TextView, which is why their titles come
            // out as "".
            titles.add(header instanceof TextView ? ((TextView) header).getText().toString() : "");
        }
        return titles;
    }

    static View row(Activity detail, String title, int child) {
        // The first group with this title is used.
        return row(detail, titles(detail).indexOf(title), child);
    }

    static View row(Activity detail, int group, int child) {
        ExpandableListView list = list(detail);
        // Builds a fresh child view, so the child does not need to be on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static void tapChild(Activity detail, int group, int child) {
        ExpandableListView list = list(detail);
        // Converts the group and child to a flat list position, and then to a visible child index,
        // as tap() does for rows.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs any work the button posted, such as a reload or a follow-up alert.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
