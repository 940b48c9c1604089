/*
 * Robolectric tests that drive the order detail screen and the payment list against the shop
 * server from ServerTest, then check what the screens show and what the server stored. Helpers
 * imported from OrderTest open detail screens, find rows by section, read text views and press
 * dialog buttons. The local helpers read a payment row's five values, look up a stored record by
 * uuid, and check a list row's texts, status colour and method icon. JUnit runs the inherited
 * @Before that points the app at the server before the sign-in here.
 */
package com.garronia.manager;

import static com.garronia.manager.OrderTest.openDetail;
import static com.garronia.manager.OrderTest.press;
import static com.garronia.manager.OrderTest.row;
import static com.garronia.manager.OrderTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.OrderDetailActivity;
import com.garronia.manager.fragment.PaymentListFragment;
import com.garronia.manager.models.Payment;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10-J11: verifying or rejecting a money transfer, the payment list; and the rules they show. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ServerTest {

    @Before
    public void signIn() {
        // Each test starts signed in, so the detail and list screens can load their data from the
        // server.
        TestSupport.signIn();
    }

    @Test
    public void approvingATransferVerifiesItAndReloadsTheOrder() {
        // order-1004's first payment row is an unverified money transfer with a slip attachment
        // and a message.
        OrderDetailActivity detail = openDetail("order-1004");
        View payment = row(detail, "Payment", 0);
        // The values come in paymentTexts order: channel, paid time, bank, amount and status.
        assertEquals(List.of("Money transfer", "2024-05-04 11:12:00", "First Harbor Bank", "73.90", "Not verified"), paymentTexts(payment));
        payment.findViewById(R.id.imgAttachment).performClick();
        Intent slip = shadowOf(detail).getNextStartedActivity();
        assertEquals(find("payments", "payment-2002").getAsJsonObject("attachment").get("l").getAsString() + " image/*",
                slip.getDataString() + " " + slip.getType());
        payment.findViewById(R.id.imgMessage).performClick();
        assertEquals("Transferred this morning.", TestSupport.alertMessage());
        // The message dialog is dismissed first, so the next alertMessage read sees the
        // confirmation dialog.
        press(AlertDialog.BUTTON_POSITIVE);

        payment.findViewById(R.id.btnApprove).performClick();
        assertEquals("Approve this payment?", TestSupport.alertMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // The approval request is asynchronous, so the test polls until the result dialog appears.
        TestSupport.waitUntil(() -> "The payment was approved".equals(TestSupport.alertMessage()));
        // After approval the server holds payment status 1 and order status 4, read together as "1
        // 4". The screen labels that order state "Prepare shipping".
        assertEquals("1 4", find("payments", "payment-2002").get("status") + " " + find("orders", "order-1004").get("status"));
        press(AlertDialog.BUTTON_POSITIVE);

        // The row is looked up again instead of reusing payment, because the order is reloaded
        // after the approval.
        View verified = row(detail, "Payment", 0);
        assertEquals("Verified", paymentTexts(verified).get(4));
        assertEquals(View.GONE, verified.findViewById(R.id.viewAction).getVisibility());
        assertEquals(List.of("Status: Prepare shipping"), texts(row(detail, 0, 0), R.id.lblStatus));
        assertEquals(View.VISIBLE, row(detail, "Actions", 0).findViewById(R.id.btnMarkAsShipped).getVisibility());
        // The detail screen sets result code 1000, and the intent it delivers carries the updated
        // Payment with status 1.
        assertEquals(1000, shadowOf(detail).getResultCode());
        assertEquals(1, ((Payment) OrderTest.delivered(detail).getParcelableExtra("payment")).getStatus());
    }

    @Test
    public void paymentListPagesOpensTheOrderAndARejectUpdatesTheRow() {
        // Counts the requests that match "/getPayments/". calls.queued is the number of page
        // requests sent so far.
        TestSupport.Requests calls = TestSupport.countRequests("/getPayments/");
        ListView list = paymentList();
        OrderTest.scrollToEnd(list);
        // The first page holds 10 rows, and scrolling to the end loads one more page, giving 11.
        TestSupport.waitUntil(() -> list.getCount() == 11);
        OrderTest.scrollToEnd(list);
        TestSupport.waitUntil(() -> calls.queued == 3);
        OrderTest.scrollToEnd(list);
        // After the third request, scrolling to the end again sends no fourth one.
        assertEquals(3, calls.queued);

        // Tapping row 8 starts the detail screen, and the started intent carries the order's uuid.
        Intent open = OrderTest.tap(list, 8);
        assertEquals("order-1005", open.getStringExtra("order_uuid"));
        OrderDetailActivity detail = openDetail(open);
        View payment = row(detail, "Payment", 0);
        // This payment has no bank, so the bank value reads "Undefined".
        assertEquals("Undefined", paymentTexts(payment).get(2));
        payment.findViewById(R.id.btnReject).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> "The payment was rejected".equals(TestSupport.alertMessage()));
        // A rejection stores status 2 on both the payment and the order.
        assertEquals("2 2", find("payments", "payment-2003").get("status") + " " + find("orders", "order-1005").get("status"));
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("Status: Payment rejected"), texts(row(detail, 0, 0), R.id.lblStatus));
        // Hands the detail screen's result code and delivered intent back to MainActivity as if
        // the detail had finished, so the list can apply the changed payment to row 8.
        shadowOf((MainActivity) list.getContext()).receiveResult(open, shadowOf(detail).getResultCode(), OrderTest.delivered(detail));
        assertRow(list, 8, "#001005", "2024-05-05 11:13:00", "Amount: 41.00", "Rejected", Color.RED, R.drawable.money_transfer);
    }

    @Test
    public void paymentRowsShowEachMethodAndStatus() {
        ListView list = paymentList();
        // Each row shows the amount and date as the server sends them. For example, 1,100 has no
        // decimals and 11:19 has no seconds, while row 6 shows 59.00 and 11:15:00. Status colours
        // follow the status: orange for not verified, black for canceled and green rgb(0,153,0)
        // for verified.
        assertRow(list, 2, "#001012", "2024-05-12 11:19", "Amount: 1,100", "Not verified", OrderTest.ORANGE, R.drawable.internet_banking);
        assertRow(list, 4, "#001009", "2024-05-09 11:17", "Amount: 49", "Canceled", Color.BLACK, R.drawable.creditcard_method);
        assertRow(list, 5, "#001008", "2024-05-08 11:16", "Amount: 60", "Verified", Color.rgb(0, 153, 0), R.drawable.icon_paypal);
        assertRow(list, 6, "#001007", "2024-05-07 11:15:00", "Amount: 59.00", "Verified", Color.rgb(0, 153, 0), R.drawable.money_transfer);

        View card = row(openDetail("order-1009"), "Payment", 0);
        // This detail shows the amount as 48.75, while the list row for #001009 shows "Amount:
        // 49".
        assertEquals(List.of("Credit card", "2024-05-09 11:17", "48.75", "Verified"),
                texts(card, R.id.lblChannelValue, R.id.lblPaidDateTimeValue, R.id.lblAmountValue, R.id.lblStatusValue));
        // Credit card payments hide the bank section, and a verified payment has no action
        // buttons.
        assertEquals(View.GONE, card.findViewById(R.id.viewBank).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.viewAction).getVisibility());
    }

    /** Picks "Payments" in the main screen's menu and answers the list once its first page is in. */
    private static ListView paymentList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_payments);
        // The fragment switch after the menu click does not happen at once, so the test polls
        // until the container holds the payment list fragment.
        TestSupport.waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PaymentListFragment);
        ListView list = main.findViewById(R.id.listView);
        // The first page of 10 rows must be loaded before a test scrolls or reads rows.
        TestSupport.waitUntil(() -> list.getCount() == 10);
        return list;
    }

    private static JsonObject find(String array, String uuid) {
        // Looks the record up in the shared server's state by array name and uuid.
        return OrderTest.find(server, array, uuid);
    }

    private static List<String> paymentTexts(View payment) {
        // Reads the same five fields, in the same order, as the expected lists in the approval
        // test.
        return texts(payment, R.id.lblChannelValue, R.id.lblPaidDateTimeValue, R.id.lblBankValue, R.id.lblAmountValue, R.id.lblStatusValue);
    }

    private static void assertRow(ListView list, int position, String number, String date, String amount, String status, int colour, int icon) {
        // Building the row through the adapter with a null convertView gives a fresh view, even
        // for a position that is not on screen.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(List.of(number, date, amount, status), texts(row, R.id.lblOrderNumber, R.id.lblDate, R.id.lblAmount, R.id.lblStatus));
        assertEquals(colour, ((TextView) row.findViewById(R.id.lblStatus)).getCurrentTextColor());
        // The icon is matched by the resource id its drawable was created from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imgMethod)).getDrawable()).getCreatedFromResId());
    }
}
