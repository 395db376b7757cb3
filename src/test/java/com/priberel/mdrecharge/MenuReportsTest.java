/*
 * Covers the menu screen and everything it opens. Each test signs in through saved prefs and,
 * where data is needed, first records recharges straight at the backend. Screens are built
 * directly with Robolectric, and each button click is checked by the activity it starts, the toast
 * or alert it shows, or the text it sends in SMS mode. The row, search and editText helpers read
 * list rows and drive the search field and dialogs as a user's taps would.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.priberel.mdrecharge.Notification.NotificationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

/** The menu and what it opens: balance, reports, complaints, password, downstream, notifications, settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuReportsTest extends BackendTest {

    /**
     * Signs in with the given mode and user type, then builds a fresh menu screen that reads those
     * prefs.
     */
    private static MenuScreen menu(String mode, String usertype) {
        signIn(mode, "5550000001", "dist123", usertype);
        return Robolectric.buildActivity(MenuScreen.class).setup().get();
    }

    /** A recharge done before, straight at the recharge server. */
    private static void recharged(String number, String amount) throws Exception {
        // The request goes out during openStream and the reply is dropped; only the transaction it
        // records matters, so the lists and balances below have data.
        new URL("http://topup-service.example/swb/GprsWebLogin.aspx?1:" + amount + ":" + number
                + ":N:0:77:dist123&mob=5550000001").openStream().close();
    }

    private static String row(ListView list, int position, int id) {
        // Runs queued main-looper work first, so the adapter reflects the latest data before the
        // row is built.
        shadowOf(Looper.getMainLooper()).idle();
        // A null convertView makes the adapter build a new row view for this position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void search(Activity screen, String query, boolean submit) {
        SearchView search = screen.findViewById(R.id.searchNumber);
        search.setIconified(false); // the user's tap opens the field and focuses it
        // Focus goes to the inner text field, found by editText, as a real tap would give it.
        shadowOf(screen).setCurrentFocus(editText(search));
        // With submit true the query-submit listener fires too; with false only the text and the
        // text-change listener change.
        search.setQuery(query, submit);
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        // The buttons and screens arrays pair up by index, so a new button needs its screen at the
        // same place.
        int[] buttons = {R.id.btnInsurance, R.id.downstreambaloance, R.id.btnBillPayment, R.id.btnchangepassword,
                R.id.btncomplainbox, R.id.btnMoneyRemittance, R.id.btnFundRequest, R.id.btnFundTransfer,
                R.id.btnCreateRetailer, R.id.btnNotificationStore, R.id.btnLedgerReport, R.id.btnLogout, R.id.btnBack};
        Class<?>[] screens = {InsuranceRechargeScreen.class, DownStremBalanceActivity.class, BillRechargeScreen.class,
                ChangePassword.class, ComplainBox.class, MoneyRemittance.class, FundRequest.class, FundTransfer.class,
                CreateRetailer.class, NotificationStore.class, Activity_Ledger_Report.class, Login_Activity.class, MainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each round builds a fresh menu and consumes the activity its click starts.
            menu("GPRS", "D").findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), awaitStarted().getComponent().getClassName());
        }
        MenuScreen menu = menu("GPRS", "D");
        // These two buttons answer with the same toast.
        menu.findViewById(R.id.btnUtilityPayment).performClick();
        assertEquals("This service will be with you shortly.", toast());
        menu.findViewById(R.id.btnHelpDesk).performClick();
        assertEquals("This service will be with you shortly.", toast());

        menu.findViewById(R.id.btnLogout).performClick(); // a new task, so Back has no signed-in screen to go to
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked, so other flags on the intent do not affect the check.
        assertEquals(flags, awaitStarted().getFlags() & flags);
    }

    @Test
    public void retailerIsRefusedDistributorFeatures() {
        // A retailer gets the refusal alert for each distributor button,
        for (int button : new int[]{R.id.downstreambaloance, R.id.btnFundTransfer, R.id.btnCreateRetailer}) {
            menu("GPRS", "R").findViewById(button).performClick();
            assertEquals("You are not authorized to access this feature.", alertMessage());
        }
        // and none of the three clicks started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void checkBalanceShowsTheServersBalance() {
        menu("GPRS", "D").findViewById(R.id.btnCheckBal).performClick();
        ResultScreen result = awaitScreen(ResultScreen.class);
        // Checks the result screen's title and result text; the result is trimmed so surrounding
        // whitespace plays no part.
        assertEquals("Check Balance", text(result, R.id.lblTitle));
        assertEquals("Your balance is Rs. 500.00", text(result, R.id.lblResult).trim());
    }

    @Test
    public void menuBySmsTextsTheGateway() {
        menu("SMS", "D").findViewById(R.id.btnCheckBal).performClick();
        // In SMS mode each button texts the keyword and a code to the gateway instead of calling
        // the server: 101 for balance, 105 for last transactions.
        assertEquals("MDR 101", awaitSms());
        menu("SMS", "D").findViewById(R.id.btnLastTrans).performClick();
        assertEquals("MDR 105", awaitSms());
    }

    @Test
    public void lastTransactionsListAndSearch() throws Exception {
        // Two recharges, 20 and then 30; the list shows the later one first.
        recharged("5551234567", "20");
        recharged("5559876543", "30");
        menu("GPRS", "D").findViewById(R.id.btnLastTrans).performClick();
        LastTraxResult last = awaitScreen(LastTraxResult.class);
        ListView list = last.findViewById(R.id.lvLastTrx);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5559876543", row(list, 0, R.id.lblLastMobile));
        // Amounts come back with two decimals, so 30 shows as "30.00".
        assertEquals("30.00", row(list, 0, R.id.lblLastAmount));
        assertEquals("SUCCESS", row(list, 0, R.id.lblLastStatus));

        search(last, "555123", true);
        // A six-digit query is refused with a toast.
        assertEquals("Invalid mobile number", toast());
        search(last, "5551234567", true);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("5551234567", row(list, 0, R.id.lblLastMobile));
        // Clearing the query without submitting brings both rows back.
        search(last, "", false);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("TX100002", row(list, 0, R.id.lblLastTrxId));

        // The picked contact's number carries a country prefix and spaces; the list filters on its
        // ten digits, 5559876543.
        phoneBook("+91 55598 76543");
        last.findViewById(R.id.btnAddressbook).performClick();
        shadowOf(last).receiveResult(shadowOf(last).getNextStartedActivity(), Activity.RESULT_OK, picked());
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("5559876543", row(list, 0, R.id.lblLastMobile));

        serversDown();
        // The same search that found one row earlier now fails.
        search(last, "5551234567", true);
        await(() -> list.getAdapter() == null); // no longer the rows of the search before
    }

    @Test
    public void rechargeReportComplaintAndItsStatus() throws Exception {
        recharged("5551234567", "20");
        recharged("5559876543", "30");
        // The same two recharges, listed newest first in the recharge report.
        menu("GPRS", "D").findViewById(R.id.btnRechargeReport).performClick();
        RechargeReportResult report = awaitScreen(RechargeReportResult.class);
        ListView list = report.findViewById(R.id.lstRecharge);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5559876543", row(list, 0, R.id.tvMobile));
        search(report, "5551234567", true);
        await(() -> list.getAdapter().getCount() == 1);

        View first = list.getAdapter().getView(0, null, list);
        first.findViewById(R.id.btnRemark).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK with an empty complaint box is refused with a toast once the looper runs.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter complain.", toast());
        first.findViewById(R.id.btnRemark).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own text field, found among its window's views.
        editText(ask.getWindow().getDecorView()).setText("Not credited");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the backend to store the complaint on the first recorded recharge, and for the
        // list to reload both rows with the complained recharge now second.
        await(() -> "Not credited".equals(backend.txns.get(0).complaint)
                && list.getAdapter().getCount() == 2 && row(list, 1, R.id.tvMobile).equals("5551234567"));

        View complained = list.getAdapter().getView(1, null, list);
        // The status button is visible on the complained row.
        assertEquals(View.VISIBLE, complained.findViewById(R.id.btnComplainStatus).getVisibility());
        complained.findViewById(R.id.btnComplainStatus).performClick();
        // The status alert repeats the backend's record of the complaint.
        await(() -> alertMessage().trim().equals("Complaint on recharge 1 is open: Not credited"));

        phoneBook("+91 55598 76543");
        shadowOf(report).setCurrentFocus(null); // the search field gave up its focus
        report.findViewById(R.id.btnAddressbook).performClick();
        // Picked as in the last-transactions test; the report filters to the contact's ten digits.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK, picked());
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("5559876543", row(list, 0, R.id.tvMobile));
        serversDown();
        search(report, "5551234567", true);
        // After serversDown the failed search leaves the list without an adapter.
        await(() -> list.getAdapter() == null);
    }

    private static EditText editText(View v) {
        // Depth-first search that returns the first EditText it meets, or null when the tree has
        // none; it finds the search field's inner box and the dialog's input.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pendingRequestsFromTheMobileTab() throws Exception {
        recharged("5551234567", "20");
        signIn("GPRS", "5550000001", "dist123", "D");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pending-requests button on the home screen opens the recharge report screen.
        main.findViewById(R.id.btnPendingReq).performClick();
        RechargeReportResult pending = awaitScreen(RechargeReportResult.class);
        ListView list = pending.findViewById(R.id.lstRecharge);
        assertEquals(1, list.getAdapter().getCount());
        // The single recharge shows its number in the tvTransId field.
        assertEquals("5551234567", row(list, 0, R.id.tvTransId));

        signIn("SMS", "5550000001", "dist123", "D");
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnPendingReq).performClick();
        // In SMS mode the same button texts code 105, as last transactions does.
        assertEquals("MDR 105", awaitSms());
    }

    @Test
    public void ledgerReportTodayAndYesterday() throws Exception {
        recharged("5551234567", "20");
        signIn("GPRS", "5550000001", "dist123", "D");
        Activity_Ledger_Report ledger = Robolectric.buildActivity(Activity_Ledger_Report.class).setup().get();
        // Position 0 is today: one entry, the recharge of 20 taking the balance from 500.00 to
        // 480.00.
        choose(ledger, R.id.spDate, 0);
        ListView list = ledger.findViewById(R.id.lstLedgerReport);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("500.00", row(list, 0, R.id.tvBeforeBal));
        assertEquals("480.00", row(list, 0, R.id.tvAfterBal));
        choose(ledger, R.id.spDate, 1);
        // Position 1, yesterday, has no entries and shows a placeholder row instead.
        await(() -> row(list, 0, R.id.tvdateTime).startsWith("No ledger entries"));
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() {
        signIn("GPRS", "5550000001", "dist123", "D");
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        type(change, R.id.txtPassword, "dist123");
        type(change, R.id.txtNewPassword, "new456");
        type(change, R.id.txtConfirmPassword, "new457");
        change.findViewById(R.id.btnSave).performClick();
        // Mismatched new and confirm passwords are refused on the screen with a toast, so it is
        // asserted at once.
        assertEquals("New password and confirm password should be same.", toast());
        type(change, R.id.txtPassword, "dist12");
        type(change, R.id.txtNewPassword, "new456");
        type(change, R.id.txtConfirmPassword, "new456");
        change.findViewById(R.id.btnSave).performClick();
        // A wrong current password reaches the server and comes back as a result screen.
        assertEquals("Invalid password.", text(awaitScreen(ResultScreen.class), R.id.lblResult).trim());
        // The confirm field still holds "new456" from before, so only these two fields are
        // retyped.
        type(change, R.id.txtPassword, "dist123");
        type(change, R.id.txtNewPassword, "new456");
        change.findViewById(R.id.btnSave).performClick();

        ResultScreen result = awaitScreen(ResultScreen.class);
        assertEquals("Password changed successfully.", text(result, R.id.lblResult).trim());
        result.findViewById(R.id.btnclose).performClick();
        // Closing the result returns to login, where the old password now fails and the new one
        // opens home.
        Login_Activity login = awaitScreen(Login_Activity.class);
        type(login, R.id.txtPassword, "dist123");
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> "Invalid Username or Password".equals(toast()));
        type(login, R.id.txtUsername, "5550000001");
        type(login, R.id.txtPassword, "new456");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void downstreamBalanceOverSoapListsSearchesAndTransfers() {
        signIn("GPRS", "5550000001", "dist123", "D");
        DownStremBalanceActivity downstream = Robolectric.buildActivity(DownStremBalanceActivity.class).setup().get();
        ListView list = downstream.findViewById(R.id.listview);
        // The downstream list loads by itself when the screen starts, with three accounts.
        await(() -> list.getAdapter().getCount() == 3);
        // The four digits narrow the list to the one matching account, whose balance is 75.00.
        type(downstream, R.id.mobileno, "0003");
        downstream.findViewById(R.id.submit).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("75.00", row(list, 0, R.id.Balance));

        // Tapping the row opens fund transfer with that account's number filled in.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FundTransfer transfer = awaitScreen(FundTransfer.class);
        assertEquals("5550000003", text(transfer, R.id.txtRecvNumber));
    }

    @Test
    public void pushMessageIsStoredPostedAndListed() {
        GCMIntentService.notimute = null; // as after a fresh start: no message has come yet
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with only "from" posts no notification.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("from", "gcm"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The deleted-messages notice posts notification 1 with sound and vibration.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message_type", "deleted_messages")
                .putExtra("total_deleted", "3"));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shadowOf(manager).getNotification(1).defaults);

        // A real message replaces notification 1, which is cancelled when tapped.
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Diwali offer: 2% extra"));
        Notification posted = shadowOf(manager).getNotification(1);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults);

        // With Notimute set, the next notification is silent: its defaults are 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrecharge", 0).edit().putBoolean("Notimute", true).commit();
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "It's quiet"));
        assertEquals(0, shadowOf(manager).getNotification(1).defaults);

        NotificationStore store = Robolectric.buildActivity(NotificationStore.class).setup().get();
        ListView list = store.findViewById(R.id.List_notification);
        // Only the two text messages are stored; the deleted-messages notice is not.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("It's quiet", row(list, 1, R.id.tv_custom_motificaton));
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick(); // its id becomes the row's
        // Clicking the first row's second child removes that row, leaving only the later message.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("It's quiet", row(list, 0, R.id.tv_custom_motificaton));
        service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Again"));
        // getnotificationlist reloads the store, which now includes "Again".
        store.getnotificationlist();
        assertEquals(2, list.getAdapter().getCount());
        // Delete-all empties the list, and Back opens the menu.
        store.findViewById(R.id.deleteallnotification).performClick();
        assertEquals(0, list.getAdapter().getCount());
        store.findViewById(R.id.btnBack).performClick();
        assertEquals(MenuScreen.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void accountSettingsCheckAndSave() {
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class).setup().get();
        settings.findViewById(R.id.checkboxnotificationmute).performClick();
        // The mute checkbox click stores Notimute as false.
        assertTrue(!settings.getSharedPreferences("mdrecharge", 0).getBoolean("Notimute", true));
        settings.findViewById(R.id.sms).performClick();
        type(settings, R.id.txtGateway, "55500");
        settings.findViewById(R.id.btnSettingSave).performClick();
        // A five-digit gateway is refused as invalid.
        assertEquals("Please enter valid Gateway.", toast());

        settings.findViewById(R.id.gprs).performClick();
        type(settings, R.id.txtAccUsername, "5550000002");
        type(settings, R.id.txtAccPassword, "wrong");
        settings.findViewById(R.id.btnSettingSave).performClick();
        // In GPRS mode saving checks the account with the server, so the refusal is waited for.
        await(() -> "Invalid Username or Password".equals(toast()));
        type(settings, R.id.txtAccUsername, "5550000002");
        type(settings, R.id.txtAccPassword, "ret123");
        settings.findViewById(R.id.btnSettingSave).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // A good retailer sign-in opens home and saves usertype "R".
        assertEquals("R", settings.getSharedPreferences("mdrecharge", 0).getString("usertype", ""));

        settings = Robolectric.buildActivity(AccountSettings.class).setup().get();
        settings.findViewById(R.id.sms).performClick();
        type(settings, R.id.txtGateway, "5550009999");
        settings.findViewById(R.id.btnSettingSave).performClick();
        // A valid gateway in SMS mode saves both the mode and the gateway.
        assertEquals("SMS", settings.getSharedPreferences("mdrecharge", 0).getString("webservice", ""));
        assertEquals("5550009999", settings.getSharedPreferences("mdrecharge", 0).getString("gateway", ""));
    }
}
