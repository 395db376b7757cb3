/*
 * Exercises the retailer home screen, whose ViewPager holds the mobile, DTH and postpaid tabs as
 * child fragments; each test signs in as 5550000002, which holds 200 before any debit. Helpers
 * switch tabs and fill them. Plan, offer, contact and call-log pickers are driven by catching the
 * activity a tab started for a result, building it under Robolectric and handing its result back
 * to MainActivity with the same request code, after which the tab's fields are read. Online sends
 * end on ResultScreen and change the backend balance; SMS sends end in a gateway text or a
 * not-sent report.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The three tabs of the home screen: mobile, DTH and postpaid recharges with their pickers. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends BackendTest {

    /**
     * Signs in as the retailer before MainActivity is built, in GPRS or SMS mode.
     */
    private MainActivity home(String mode) {
        signIn(mode, "5550000002", "ret123", "R");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Finds the tab's fragment among the child fragments of the first fragment the activity holds.
     * That outer fragment owns the pager's pages.
     */
    private View tab(MainActivity main, int position, Class<? extends Fragment> type) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        // The page change only creates and attaches the tab's fragment once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        // Fails the test when no page of the requested class is attached after the switch.
        throw new AssertionError(type + " not shown");
    }

    private static void fill(View tab, int operator, String number, String amount) {
        ((Spinner) tab.findViewById(R.id.spinner)).setSelection(operator);
        type(tab, R.id.txtCNumber, number);
        type(tab, R.id.txtAmount, amount);
    }

    /**
     * Takes any View as the root, so tab fragments and dialog content can be read the same way as
     * activities.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the first price of the offer list that a dialog or plan tab shows. */
    private static void tapFirstPrice(ListView list) {
        // Builds a new row view from the adapter rather than using an on-screen child. This works
        // because the click handler is set up in getView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.price).performClick();
    }

    private static Dialog awaitDialog(int viewId) {
        // Waits until the newest dialog has the requested view, not merely until a dialog exists.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void awaitTabs(FragmentActivity plans, int tabCount) {
        TabLayout tabs = plans.findViewById(R.id.tabs);
        await(() -> tabs.getTabCount() == tabCount);
        // Idles once more after the tabs appear so the fragments behind them are created before a
        // list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings up the plan screen a tab started for a result, taps its first price and hands the result back;
     * a turned screen is made again by the system, with its plan tabs, before the tap.
     */
    private static <T extends FragmentActivity> T pickFirstPlan(MainActivity main, Class<T> screen, int requestCode, int tabCount,
                                                                boolean turned) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Built with the exact intent the tab started, so the plan screen gets the same extras.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
        awaitTabs(controller.get(), tabCount);
        // recreate() replaces the activity instance, and the plan tabs must be rebuilt before the
        // tap. controller.get() below then returns the new instance.
        if (turned) awaitTabs(controller.recreate().get(), tabCount);
        T plans = controller.get();
        // The first attached fragment is the plan page that is showing, and its first price is
        // tapped.
        tapFirstPrice((ListView) plans.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview));
        // Tapping a price must set the result and finish the plan screen.
        assertTrue(plans.isFinishing());
        // The tab receives the price only after this result is delivered to MainActivity.
        shadowOf(main).receiveResult(started.intent, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
        return plans;
    }

    /** Answers the address book the home screen opened for a tab with the contact phoneBook holds. */
    private static void pickContact(MainActivity main, int requestCode) {
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        // The request code tells MainActivity which tab asked for the contact: 1 for mobile, 2 for
        // postpaid.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked());
    }

    @Test
    public void mobileRechargeOnlineDebitsAndShowsTheResult() {
        MainActivity main = home("GPRS");
        View mobile = tab(main, 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "20");
        mobile.findViewById(R.id.btnSend).performClick();

        ResultScreen result = awaitScreen(ResultScreen.class);
        assertEquals("Mobile Recharge", text(result, R.id.lblTitle));
        // Mobile spinner position 3 is sent as operator 1, and the 20 debit leaves 200 - 20 = 180.
        assertTrue(text(result, R.id.lblResult).startsWith("Recharge SUCCESS. Number 5551234567 Amount Rs. 20.00"));
        assertEquals(180.0, backend.accounts.get("5550000002").balance, 0.001);
        assertEquals("1", backend.txns.get(0).operator);

        result.findViewById(R.id.btnclose).performClick();
        // Closing the result screen starts MainActivity again.
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void mobileRechargeBySmsTextsTheGateway() {
        View mobile = tab(home("SMS"), 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "20");
        mobile.findViewById(R.id.btnSend).performClick();
        // By SMS, the same recharge becomes operator 1 with index 0.
        assertTrue(awaitSms().matches("MDR 1 20 5551234567 N 0 [0-9]+"));
    }

    @Test
    public void smsThatCannotBeSentIsReported() {
        signIn("SMS", "5550000002", "ret123", "R");
        // The gateway preference is overwritten after sign-in and before MainActivity is built.
        // All three tabs must then report the text as not sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrecharge", 0).edit().putString("gateway", "").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mobile = tab(main, 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "20");
        mobile.findViewById(R.id.btnSend).performClick();
        awaitNotSent();
        View dth = tab(main, 1, DTHRecharge.class);
        fill(dth, 6, "1234567890", "150");
        dth.findViewById(R.id.btnSend).performClick();
        awaitNotSent();
        View postpaid = tab(main, 2, PostPaidRecharge.class);
        fill(postpaid, 1, "5551234567", "100");
        postpaid.findViewById(R.id.btnSend).performClick();
        awaitNotSent();
    }

    @Test
    public void rechargesWithTheServerDownShowTheConnectionError() {
        MainActivity main = home("GPRS");
        // The servers go down after the home screen is up, so only the sends meet the outage.
        serversDown();
        View mobile = tab(main, 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "20");
        mobile.findViewById(R.id.btnSend).performClick();
        // Mobile and DTH both show MobileRecharge's error text on the result screen, compared
        // after trimming.
        assertEquals(MobileRecharge.NoInternetError, text(awaitScreen(ResultScreen.class), R.id.lblResult).trim());
        View dth = tab(main, 1, DTHRecharge.class);
        fill(dth, 6, "1234567890", "150");
        dth.findViewById(R.id.btnSend).performClick();
        assertEquals(MobileRecharge.NoInternetError, text(awaitScreen(ResultScreen.class), R.id.lblResult).trim());
    }

    @Test
    public void leavingTheHomeScreenWhileARechargeRuns() throws InterruptedException {
        signIn("GPRS", "5550000002", "ret123", "R");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View postpaid = tab(home.get(), 2, PostPaidRecharge.class);
        fill(postpaid, 1, "5551234567", "100");
        postpaid.findViewById(R.id.btnSend).performClick();
        // The home screen is destroyed while the recharge is still running in the background.
        home.pause().stop().destroy();
        // Waits for the background work to finish. The looper is then idled so that callbacks
        // posted to the destroyed screen still run.
        workersDone();
        shadowOf(Looper.getMainLooper()).idle();
        // The postpaid recharge still completed: 200 - 100 = 100.
        assertEquals(100.0, backend.accounts.get("5550000002").balance, 0.001);
    }

    @Test
    public void rechargeFormsRefuseIncompleteInput() {
        MainActivity main = home("SMS");
        View mobile = tab(main, 0, MobileRecharge.class);
        fill(mobile, 3, "55512", "20");
        mobile.findViewById(R.id.btnSend).performClick();
        // Five digits are too few for a mobile number.
        assertEquals("Invalid Customer Number", toast());
        fill(mobile, 3, "5551234567", "");
        mobile.findViewById(R.id.btnSend).performClick();
        assertEquals("Please Enter Amount", toast());
        fill(mobile, 0, "5551234567", "20");
        mobile.findViewById(R.id.btnSend).performClick();
        // Number and amount are valid, so only operator position 0 can cause this toast.
        assertEquals("Please Select Operator", toast());

        View dth = tab(main, 1, DTHRecharge.class);
        fill(dth, 6, "", "250");
        dth.findViewById(R.id.btnSend).performClick();
        assertEquals("Please Enter DTH Number", toast());
        // No rejected form in this SMS session sent a text.
        assertEquals(null, shadowOf(sms()).getLastSentTextMessageParams());
    }

    @Test
    public void specialOffersFillTheAmount() {
        View mobile = tab(home("GPRS"), 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "");
        mobile.findViewById(R.id.roofer).performClick();

        // The offers dialog comes up from the roofer button, and its first price 149 is written
        // into the amount field.
        tapFirstPrice((ListView) awaitDialog(R.id.listview).findViewById(R.id.listview));
        assertEquals("149", text(mobile, R.id.txtAmount));
        // Fetching offers leaves at least one token recorded by the backend.
        assertTrue(!backend.tokens.isEmpty());
    }

    @Test
    public void planBrowserReturnsThePriceToTheMobileTab() {
        MainActivity main = home("GPRS");
        View mobile = tab(main, 0, MobileRecharge.class);
        fill(mobile, 3, "5551234567", "");
        mobile.findViewById(R.id.viewpaln).performClick();

        // Request code 121 with two plan tabs. The plan screen is turned before the tap to check
        // that the tabs survive being rebuilt.
        SimpleOfferActivity plans = pickFirstPlan(main, SimpleOfferActivity.class, 121, 2, true);
        assertEquals("FULLTT", ((TabLayout) plans.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        assertEquals("100", text(mobile, R.id.txtAmount));
    }

    @Test
    public void addressBookAndCallLogFillTheNumber() {
        // Country code and spaces are removed from the contact, so "+91 55512 34567" fills the
        // field as 5551234567.
        phoneBook("+91 55512 34567");
        MainActivity main = home("GPRS");
        View mobile = tab(main, 0, MobileRecharge.class);
        mobile.findViewById(R.id.btnAddressbook).performClick();
        pickContact(main, 1);
        assertEquals("5551234567", text(mobile, R.id.txtCNumber));

        // The field is emptied first, so the number checked at the end must come from the call
        // log.
        type(mobile, R.id.txtCNumber, "");
        mobile.findViewById(R.id.call_log).performClick();
        ShadowActivity.IntentForResult log = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, log.requestCode);
        Call_Log calls = Robolectric.buildActivity(Call_Log.class, log.intent).setup().get();
        // the closed call-log cursor is no longer the activity's to query again when the user comes back
        assertTrue(shadowOf(calls).getManagedCursors().isEmpty());
        ListView list = calls.findViewById(R.id.listView_calldata);
        // Clicking a row must close the call log screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(calls.isFinishing());
        // The result comes back cancelled and with no data, yet the number filled from the row has
        // to stay in the field.
        shadowOf(main).receiveResult(log.intent, Activity.RESULT_CANCELED, null);
        assertEquals("5551234567", text(mobile, R.id.txtCNumber));
    }

    @Test
    public void dthRechargeOnlineDebits() {
        View dth = tab(home("GPRS"), 1, DTHRecharge.class);
        fill(dth, 6, "1234567890", "150");
        dth.findViewById(R.id.btnSend).performClick();

        ResultScreen result = awaitScreen(ResultScreen.class);
        assertEquals("DTH Recharge", text(result, R.id.lblTitle));
        // DTH spinner position 6 is operator 14, and the 150 debit leaves 200 - 150 = 50.
        assertEquals(50.0, backend.accounts.get("5550000002").balance, 0.001);
        assertEquals("14", backend.txns.get(0).operator);
    }

    @Test
    public void dthCustomerInfoShowsTheCustomer() {
        View dth = tab(home("GPRS"), 1, DTHRecharge.class);
        fill(dth, 6, "1234567890", "");
        dth.findViewById(R.id.roofer).performClick();

        Dialog info = awaitDialog(R.id.customername);
        // The dialog's fields are read under its content view, because the local text helper takes
        // a View root.
        assertEquals("Ravi Kumar", text(info.findViewById(android.R.id.content), R.id.customername));
        assertEquals("20-12-2026", text(info.findViewById(android.R.id.content), R.id.NextRechargeDate));
    }

    @Test
    public void dthPlansReturnThePriceToTheDthTab() {
        MainActivity main = home("GPRS");
        View dth = tab(main, 1, DTHRecharge.class);
        fill(dth, 6, "1234567890", "");
        dth.findViewById(R.id.viewpaln).performClick();

        // Request code 122 with three plan tabs. The screen is not turned, and the first price 200
        // fills the DTH amount.
        pickFirstPlan(main, DthOfferActivity.class, 122, 3, false);
        assertEquals("200", text(dth, R.id.txtAmount));
    }

    @Test
    public void postpaidBillWithAddressBookPick() {
        // A leading zero on the contact is removed, so the postpaid number becomes 5551234567.
        phoneBook("05551234567");
        MainActivity main = home("GPRS");
        View postpaid = tab(main, 2, PostPaidRecharge.class);
        postpaid.findViewById(R.id.btnAddressbook).performClick();
        pickContact(main, 2);
        ((Spinner) postpaid.findViewById(R.id.spinner)).setSelection(1);
        type(postpaid, R.id.txtAmount, "100");
        postpaid.findViewById(R.id.btnSend).performClick();

        assertEquals("PostPaid Recharge", text(awaitScreen(ResultScreen.class), R.id.lblTitle));
        assertEquals("5551234567", backend.txns.get(0).mobile);
        // Postpaid spinner position 1 is sent as operator 34, with the picked contact as the
        // mobile.
        assertEquals("34", backend.txns.get(0).operator);
    }
}
