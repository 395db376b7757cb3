/*
 * Drives the login screen in GPRS mode against the backend. It covers a good sign-in that passes
 * the push registration id on and opens home with the balance, three refused sign-ins, both
 * sign-in screens with the servers down, and the contacts permission answer. signInWith builds a
 * fresh login screen each time, so no field text carries over between attempts.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginGprsTest extends BackendTest {

    private Login_Activity signInWith(String user, String password) {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        type(login, R.id.txtUsername, user);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void signInSendsDeviceIdAndOpensHomeWithBalance() {
        // The registration id goes to the push service first, so the sign-in below can send it to
        // the backend.
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(
                new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "device-42"));
        Login_Activity login = signInWith("5550000001", "dist123");

        MainActivity main = awaitScreen(MainActivity.class);
        // The distributor account saves usertype "D".
        assertEquals("D", login.getSharedPreferences("mdrecharge", 0).getString("usertype", ""));
        // Sent in the background, so it is waited for rather than asserted at once.
        await(() -> backend.accounts.get("5550000001").deviceId.equals("device-42"));
        TextView balance = main.findViewById(R.id.balance);
        await(() -> balance.getText().toString().equals("Your balance is Rs. 500.00"));

        main.findViewById(R.id.btnmenu).performClick();
        assertEquals(MenuScreen.class.getName(), awaitStarted().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnAccSetting).performClick();
        assertEquals(AccountSettings.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void refusedSignInsStayOnLogin() {
        signInWith("5550000001", "wrong");
        // The server refuses a wrong password and a zero-balance account, so their toasts are
        // waited for.
        await(() -> "Invalid Username or Password".equals(ShadowToast.getTextOfLatestToast()));
        signInWith("5550000004", "zero123");
        await(() -> "Insufficient balance.".equals(ShadowToast.getTextOfLatestToast()));
        signInWith("5550000001", "");
        // Asserted at once: an empty password is refused on the screen, before any request.
        assertEquals("Please enter Username and Password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithTheServerDownShowsTheConnectionError() {
        serversDown();
        signInWith("5550000001", "dist123");
        await(() -> Login_Activity.NoInternetError.equals(ShadowToast.getTextOfLatestToast()));

        // Reset so the wait below cannot match the login's toast.
        ShadowToast.reset();
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class).setup().get();
        // Switches the settings screen to GPRS, so saving tries the server.
        settings.findViewById(R.id.gprs).performClick();
        type(settings, R.id.txtAccUsername, "5550000002");
        type(settings, R.id.txtAccPassword, "ret123");
        settings.findViewById(R.id.btnSettingSave).performClick();
        await(() -> AccountSettings.NoInternetError.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactsRefusedForGoodAreNotAskedForAgain() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        String[] contacts = {android.Manifest.permission.READ_CONTACTS};
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // A denial with no rationale to show, which is the default, counts as refused for good, so
        // nothing is requested again.
        login.onRequestPermissionsResult(1, contacts, refused);
        assertNull(shadowOf(login).getLastRequestedPermission());

        // When a rationale is due, the same denial asks again with request code 1.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(contacts[0], true);
        login.onRequestPermissionsResult(1, contacts, refused);
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
    }
}
