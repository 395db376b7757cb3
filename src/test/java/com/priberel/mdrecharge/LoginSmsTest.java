/*
 * Checks sign-in in SMS mode, which needs no server. This class does not extend BackendTest and
 * starts no backend, and every step runs synchronously, so results are asserted without waiting. A
 * filled-in gateway is saved and opens home on its three tabs; a missing one is refused and no
 * mode is saved.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginSmsTest {

    @Test
    public void smsSignInSavesGatewayAndOpensHome() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        // Switches the login form to SMS mode.
        login.findViewById(R.id.loginsms).performClick();
        ((EditText) login.findViewById(R.id.txtLoginKeyword)).setText("MDR");
        ((EditText) login.findViewById(R.id.txtLoginGateway)).setText("5550001111");
        login.findViewById(R.id.btnLogin).performClick();

        assertEquals("5550001111", login.getSharedPreferences("mdrecharge", 0).getString("gateway", ""));
        // Read at once, because the home screen is started within the click.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Mobile", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void smsSignInWithoutGatewayIsRefused() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        login.findViewById(R.id.loginsms).performClick();
        login.findViewById(R.id.btnLogin).performClick();

        assertEquals("Please Insert Gateway.", ShadowToast.getTextOfLatestToast());
        // webservice is still unset, so the SMS mode was not saved.
        assertEquals("", login.getSharedPreferences("mdrecharge", 0).getString("webservice", ""));
    }
}
