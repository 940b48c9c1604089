/*
 * Each test starts the app through TestSupport.launch, which runs the launcher activity named in
 * the manifest and returns the intent that activity started. launchedScreen then requires the next
 * service started on the application to be RegistrationIntentService, so both tests check push
 * registration as well as the chosen screen.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.garronia.manager.activity.LoginActivity;
import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.gcm.RegistrationIntentService;
import com.garronia.manager.my.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the manifest's launcher picks the screen by what is stored and starts the push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private String launchedScreen() throws Exception {
        String screen = TestSupport.launch().getComponent().getClassName();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return screen;
    }

    @Test
    public void opensLoginWhenNothingIsStored() throws Exception {
        assertEquals(LoginActivity.class.getName(), launchedScreen());
    }

    @Test
    public void restoresStoredMemberAndShopAndOpensMain() throws Exception {
        // The preferences file named AppController.TAG is filled before launch, and commit writes
        // it synchronously, so the launcher already finds both entries when it reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppController.TAG, 0).edit()
                .putString("member", "{\"uuid\":\"m-1\",\"name\":\"Ann\",\"session_token\":\"tok\"}")
                .putString("shop", "{\"api_key\":\"key\",\"currency_code\":\"$\"}")
                .commit();

        assertEquals(MainActivity.class.getName(), launchedScreen());
        // The session token and API key read back here come from the stored JSON, so the launch
        // parsed both entries instead of only checking that they exist.
        assertEquals("tok", AppController.getInstance().getMember().getSessionToken());
        assertEquals("key", AppController.getInstance().getShop().getApiKey());
    }
}
