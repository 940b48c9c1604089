/*
 * Tests for the point screen, which turns a typed point value into a QR code for a new point set
 * on the server. Setup signs in, opens the section from the main menu and waits for the pending
 * requests to finish. Each test then types a value and presses generate, and compares the QR
 * picture, the status label and the field with the newest entry in the server's point_sets. The
 * picture is decoded with ZXing so its text can be checked against the stored code.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.my.AppController;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the point QR screen of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PointTest extends ServerTest {

    /**
     * One request counter serves both the setup wait and the validation test's no-request check.
     */
    private TestSupport.Requests requests;
    private MainActivity main;

    /** Signs in, opens the point section from the main menu and waits until the start-up calls are answered. */
    @Before
    public void openPointScreen() {
        requests = TestSupport.countRequests("");
        TestSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_point);
        // Waits for two things: no request still open, and the point field present, because the
        // section appears after the menu click is handled.
        TestSupport.waitUntil(() -> requests.unfinished == 0 && main.findViewById(R.id.txtPoint) != null);
    }

    private void generate(String point) {
        ((EditText) main.findViewById(R.id.txtPoint)).setText(point);
        main.findViewById(R.id.btnGenerate).performClick();
    }

    private int pointSets() {
        // New point sets are appended, so the newest one is at index size minus one.
        return server.state().getAsJsonArray("point_sets").size();
    }

    /** Picasso batches its answers on the device clock, which moves only when the test moves it. */
    private static void waitForPicture(ImageView view) {
        TestSupport.waitUntil(() -> {
            // Each poll moves the main looper's clock by 50 ms, so Picasso's delayed delivery can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return hasPicture(view);
        });
    }

    private static boolean hasPicture(ImageView view) {
        // A missing drawable, a drawable that is not a bitmap, or a BitmapDrawable without a
        // bitmap all count as no picture.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies the ARGB pixels row by row, with stride w, into one array of w*h ints.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // ZXing's decode throws if it finds no QR code, so a blank or wrong image fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void positivePointShowsTheQrOfANewPointSet() throws Exception {
        ImageView qr = main.findViewById(R.id.imgQR);

        generate("50");

        waitForPicture(qr);
        // Takes the set this press created, the last entry in point_sets.
        JsonObject set = server.state().getAsJsonArray("point_sets").get(pointSets() - 1).getAsJsonObject();
        assertEquals(50, set.get("point").getAsInt());
        assertEquals(set.get("code").getAsString(), decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // The status label is the generated-status string, a space and the set's created value.
        assertEquals(main.getString(R.string.point_generated_status_message) + " " + set.get("created").getAsString(),
                ((TextView) main.findViewById(R.id.lblGeneratedStatus)).getText().toString());
        // A successful generate clears the input field.
        assertEquals("", ((EditText) main.findViewById(R.id.txtPoint)).getText().toString());
    }

    @Test
    public void emptyOrZeroPointIsAFieldErrorAndNoRequest() {
        EditText field = main.findViewById(R.id.txtPoint);
        // Snapshots the request count and the number of point sets so the test can show nothing
        // reached the server.
        int before = requests.queued, sets = pointSets();

        generate("");
        assertEquals(main.getString(R.string.error_required_point), String.valueOf(field.getError()));
        // An empty value and "0" give two different field errors, and both are raised locally.
        generate("0");
        assertEquals(main.getString(R.string.error_point_must_more_than_zero), String.valueOf(field.getError()));

        assertEquals(before, requests.queued);
        assertEquals(sets, pointSets());
    }

    @Test
    public void refusedRequestShowsTheServersMessageAndKeepsTheValue() {
        // Replaces the session token so the server refuses the request.
        AppController.getInstance().getMember().setSessionToken("expired-token");

        generate("20");

        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        assertEquals("Invalid session token", TestSupport.alertMessage());
        // After a refusal the typed value stays and no QR picture is set.
        assertEquals("20", ((EditText) main.findViewById(R.id.txtPoint)).getText().toString());
        assertFalse(hasPicture(main.findViewById(R.id.imgQR)));
    }
}
