/*
 * Drives the distributor payment screens under Robolectric against the backend inherited from
 * BackendTest. Each test signs in as 5550000001, builds a screen, fills it through the shared type
 * and choose helpers and presses send. Online runs are checked by the ResultScreen that opens and
 * by the transactions, balances and records the backend keeps. SMS runs are checked by the text
 * sent to the gateway, and failures by a toast, a not-sent report or the connection error. As the
 * balance asserts show, the account holds 500 before anything is sent, so each expected balance is
 * 500 minus the amounts paid.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import backend.Backend;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bills, insurance, fund transfer and request, remittance, retailers and the complaint box, from the menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends BackendTest {

    /**
     * Sign-in has to happen before the activity is built. Screens built later in the same test
     * skip this step and run under the same session.
     */
    private static <T extends Activity> T screen(Class<T> type, String mode) {
        signIn(mode, "5550000001", "dist123", "D");
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Used only where a ResultScreen is expected. SMS sends and rejected input are clicked
     * directly instead, because they do not end on that screen.
     */
    private static ResultScreen send(Activity screen) {
        screen.findViewById(R.id.btnSend).performClick();
        return awaitScreen(ResultScreen.class);
    }

    /** A gas bill of 50 on customer 123456. */
    private static void gasBill(BillRechargeScreen bill) {
        // Online, this bill is sent as operator 22 with optParam GP. Sent by SMS with the Gujarat
        // Gas radio also checked, it becomes "MDR 22 50 123456 N 13 …".
        choose(bill, R.id.spinnerBill, 5);
        type(bill, R.id.txtCNumber, "123456");
        type(bill, R.id.txtAmount, "50");
    }

    /** An UGVCL electricity bill of 70 on customer 654321. */
    private static void electricityBill(BillRechargeScreen bill) {
        // Position 6 with the UGVCL radio is sent online as operator 55 with optParam U, and by
        // SMS with index 12.
        choose(bill, R.id.spinnerBill, 6);
        bill.findViewById(R.id.rbUgvcl).performClick();
        type(bill, R.id.txtCNumber, "654321");
        type(bill, R.id.txtAmount, "70");
    }

    /** A premium to the insurer at this spinner position on policy 7654321. */
    private static void fillInsurance(InsuranceRechargeScreen insurance, int insurer, String premium) {
        // Insurer position 1 is sent as operator 44 and position 2 as operator 45. The policy
        // number is what the backend records as the transaction's mobile.
        choose(insurance, R.id.spinnerIns, insurer);
        type(insurance, R.id.txtCNumber, "7654321");
        type(insurance, R.id.txtAmount, premium);
    }

    /** 100 to the retailer 5550000002, its number confirmed as given. */
    private static void fillTransfer(FundTransfer transfer, String confirmed) {
        // Only a confirmation equal to the receiver number gets past the form. Any other value
        // gets the mismatch toast and records no transaction.
        type(transfer, R.id.txtRecvNumber, "5550000002");
        type(transfer, R.id.txtConfirmRecvNum, confirmed);
        type(transfer, R.id.txtTransferAmount, "100");
    }

    /**
     * Transactions are appended in order, so the last entry belongs to the most recent send. This
     * fails when nothing was recorded.
     */
    private static Backend.Txn lastTxn() {
        return backend.txns.get(backend.txns.size() - 1);
    }

    @Test
    public void billPaymentForGasAndElectricityCarriesTheBoard() {
        BillRechargeScreen gas = screen(BillRechargeScreen.class, "GPRS");
        gasBill(gas);
        assertEquals("Bill Payment", text(send(gas), R.id.lblTitle));
        // The spinner position is turned into the backend's operator code, and the bill's
        // sub-choice into optParam.
        assertEquals("22", lastTxn().operator);
        assertEquals("GP", lastTxn().optParam);

        // Built directly, so it runs under the sign-in made for the gas screen.
        BillRechargeScreen power = Robolectric.buildActivity(BillRechargeScreen.class).setup().get();
        electricityBill(power);
        assertTrue(text(send(power), R.id.lblResult).startsWith("Recharge SUCCESS. Number 654321"));
        assertEquals("55", lastTxn().operator);
        assertEquals("U", lastTxn().optParam);
        // Both bills debit the same account: 500 - 50 - 70 = 380.
        assertEquals(380.0, backend.accounts.get("5550000001").balance, 0.001);
    }

    @Test
    public void paymentsBySmsTextTheGateway() {
        BillRechargeScreen gas = screen(BillRechargeScreen.class, "SMS");
        gasBill(gas);
        gas.findViewById(R.id.rbGujaratGas).performClick();
        gas.findViewById(R.id.btnSend).performClick();
        // The text is the operator code, amount and customer number, then N and an index chosen by
        // the bill radio. It ends in digits that the pattern accepts in any form.
        assertTrue(awaitSms().matches("MDR 22 50 123456 N 13 [0-9]+"));

        BillRechargeScreen power = Robolectric.buildActivity(BillRechargeScreen.class).setup().get();
        electricityBill(power);
        power.findViewById(R.id.btnSend).performClick();
        assertTrue(awaitSms().matches("MDR 55 70 654321 N 12 [0-9]+"));

        InsuranceRechargeScreen insurance = Robolectric.buildActivity(InsuranceRechargeScreen.class).setup().get();
        fillInsurance(insurance, 2, "500");
        insurance.findViewById(R.id.btnSend).performClick();
        // Insurer position 2 is texted as operator 45, and its index in the text is 4.
        assertTrue(awaitSms().matches("MDR 45 500 7654321 N 4 [0-9]+"));

        FundTransfer transfer = Robolectric.buildActivity(FundTransfer.class).setup().get();
        fillTransfer(transfer, "5550000002");
        transfer.findViewById(R.id.btnTransfer).performClick();
        // The transfer text carries code 102, the receiver and the sign-in password dist123 where
        // bills carry N and an index.
        assertTrue(awaitSms().matches("MDR 102 100 5550000002 dist123 [0-9]+"));
    }

    @Test
    public void smsThatCannotBeSentIsReported() {
        signIn("SMS", "5550000001", "dist123", "D");
        // The gateway preference is overwritten after sign-in and before any screen is built.
        // Every send below must then be reported as not sent instead of producing a text.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrecharge", 0).edit().putString("gateway", "").commit();
        BillRechargeScreen gas = Robolectric.buildActivity(BillRechargeScreen.class).setup().get();
        gasBill(gas);
        gas.findViewById(R.id.btnSend).performClick();
        awaitNotSent();

        InsuranceRechargeScreen insurance = Robolectric.buildActivity(InsuranceRechargeScreen.class).setup().get();
        fillInsurance(insurance, 2, "500");
        insurance.findViewById(R.id.btnSend).performClick();
        awaitNotSent();

        FundTransfer transfer = Robolectric.buildActivity(FundTransfer.class).setup().get();
        fillTransfer(transfer, "5550000002");
        transfer.findViewById(R.id.btnTransfer).performClick();
        awaitNotSent();
        // After the failed text, the transfer button must be clickable again so the user can
        // retry.
        assertTrue(transfer.findViewById(R.id.btnTransfer).isClickable());
    }

    @Test
    public void paymentsWithTheServerDownShowTheConnectionError() {
        BillRechargeScreen bill = screen(BillRechargeScreen.class, "GPRS");
        // The servers go down only after sign-in and screen setup have finished, so only the sends
        // meet the outage.
        serversDown();
        gasBill(bill);
        // Bill, insurance, remittance and complaint screens all show BillRechargeScreen's error
        // text, compared after trimming.
        assertEquals(BillRechargeScreen.NoInternetError, text(send(bill), R.id.lblResult).trim());

        InsuranceRechargeScreen insurance = Robolectric.buildActivity(InsuranceRechargeScreen.class).setup().get();
        fillInsurance(insurance, 1, "120");
        assertEquals(BillRechargeScreen.NoInternetError, text(send(insurance), R.id.lblResult).trim());

        assertEquals(BillRechargeScreen.NoInternetError, text(send(remittance()), R.id.lblResult).trim());

        ComplainBox box = Robolectric.buildActivity(ComplainBox.class).setup().get();
        type(box, R.id.Editsubject, "Credit");
        type(box, R.id.Editmessage, "Balance not credited");
        // Priority position 3 is the one the complaint test stores as "high".
        choose(box, R.id.spinner, 3);
        assertEquals(BillRechargeScreen.NoInternetError, text(send(box), R.id.lblResult).trim());
    }

    @Test
    public void sendButtonsWorkAgainWhenNothingWasSent() {
        FundTransfer transfer = screen(FundTransfer.class, "GPRS");
        // With no active network, the transfer stops on the device side and shows a toast instead
        // of opening a ResultScreen.
        shadowOf((ConnectivityManager) transfer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fillTransfer(transfer, "5550000002");
        transfer.findViewById(R.id.btnTransfer).performClick();
        assertEquals(FundTransfer.NoInternetError, toast());
        // Nothing was sent, so the button is enabled again rather than left locked.
        assertTrue(transfer.findViewById(R.id.btnTransfer).isClickable());

        FundRequest request = fundRequest("SMS");
        request.findViewById(R.id.btnSend).performClick();
        // The request screen's send button must also be clickable again after the click.
        assertTrue(request.findViewById(R.id.btnSend).isClickable());
    }

    @Test
    public void paymentFormsRefuseMistakes() {
        BillRechargeScreen bill = screen(BillRechargeScreen.class, "GPRS");
        choose(bill, R.id.spinnerBill, 1);
        type(bill, R.id.txtAmount, "50");
        // A leading zero is rejected as an invalid bill number, even though the number has the
        // required length.
        type(bill, R.id.txtCNumber, "0123456");
        bill.findViewById(R.id.btnSend).performClick();
        assertEquals("Invalid bill number", toast());
        // Five digits are too few and get a different message from the leading-zero case.
        type(bill, R.id.txtCNumber, "12345");
        bill.findViewById(R.id.btnSend).performClick();
        assertEquals("Invalid Customer Number", toast());
        type(bill, R.id.txtCNumber, "123456");
        // Number and amount are valid now, so only the missing operator can produce this toast.
        choose(bill, R.id.spinnerBill, 0);
        bill.findViewById(R.id.btnSend).performClick();
        assertEquals("Please Select Operator", toast());

        InsuranceRechargeScreen insurance = Robolectric.buildActivity(InsuranceRechargeScreen.class).setup().get();
        // The insurance form rejects a policy number with a leading zero in the same way.
        type(insurance, R.id.txtCNumber, "0654321");
        insurance.findViewById(R.id.btnSend).performClick();
        assertEquals("Invalid Customer Number", toast());

        FundTransfer transfer = Robolectric.buildActivity(FundTransfer.class).setup().get();
        fillTransfer(transfer, "5550000003");
        transfer.findViewById(R.id.btnTransfer).performClick();
        assertEquals("Re-enter Receiver Number Doesn't match", toast());
        // None of the rejected forms reached the backend: there are no transactions and the
        // balance is still 500.
        assertTrue(backend.txns.isEmpty());
        assertEquals(500.0, backend.accounts.get("5550000001").balance, 0.001);
    }

    @Test
    public void insurancePremiumOnline() {
        InsuranceRechargeScreen insurance = screen(InsuranceRechargeScreen.class, "GPRS");
        fillInsurance(insurance, 1, "120");
        assertEquals("INSURANCE", text(send(insurance), R.id.lblTitle));
        // Insurer position 1 goes out as operator 44, and the policy number is stored in the
        // mobile field.
        assertEquals("44", lastTxn().operator);
        assertEquals("7654321", lastTxn().mobile);
    }

    @Test
    public void fundTransferMovesBalance() {
        FundTransfer transfer = screen(FundTransfer.class, "GPRS");
        fillTransfer(transfer, "5550000002");
        transfer.findViewById(R.id.btnTransfer).performClick();

        assertEquals("Fund Transfer", text(awaitScreen(ResultScreen.class), R.id.lblTitle));
        // 100 moves from the sender's 500 to leave 400, and onto the receiver's 200 to make 300.
        assertEquals(400.0, backend.accounts.get("5550000001").balance, 0.001);
        assertEquals(300.0, backend.accounts.get("5550000002").balance, 0.001);
    }

    @Test
    public void fundRequestWithDateAndTimePickers() {
        FundRequest request = fundRequest("GPRS");
        // Clearing the transaction id must stop the send before anything reaches the backend.
        type(request, R.id.editTrid, "");
        request.findViewById(R.id.btnSend).performClick();
        assertEquals("Please Enter Transaction ID", toast());
        type(request, R.id.editTrid, "CHQ123");

        assertEquals("Fund Request", text(send(request), R.id.lblTitle));
        assertEquals(1, backend.fundRequests.size());
        // The record begins with the account, the spinner and text fields in form order, and the
        // transaction id. The picked date and time after the last bar are not checked.
        assertTrue(backend.fundRequests.get(0).startsWith("5550000001|1|Ring Road|1000|1|CHQ123|"));
        // The button is enabled again once the request has gone through.
        assertTrue(request.findViewById(R.id.btnSend).isClickable());
    }

    /** A fund request filled in, date and time taken from the pickers. */
    private static FundRequest fundRequest(String mode) {
        FundRequest request = screen(FundRequest.class, mode);
        choose(request, R.id.spinner1, 1);
        type(request, R.id.editbranch, "Ring Road");
        type(request, R.id.editamount, "1000");
        choose(request, R.id.spinner2, 2);
        type(request, R.id.editTrid, "CHQ123");
        // The pickers are confirmed last, after the fields they do not touch have been filled.
        request.findViewById(R.id.editdate).performClick();
        pickerOk();
        request.findViewById(R.id.edittime).performClick();
        pickerOk();
        return request;
    }

    private static void pickerOk() {
        // Date and time picker dialogs are AlertDialogs, so the positive button confirms the
        // default they open with.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's callback write into the field before the next
        // step reads or clicks it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void moneyRemittanceDebitsAndChecksNames() {
        MoneyRemittance remit = remittance();
        // A digit in the customer name is rejected before the IFSC code is looked at.
        type(remit, R.id.editcusname, "R4vi");
        remit.findViewById(R.id.btnSend).performClick();
        assertEquals("Enter valid customer name", toast());
        type(remit, R.id.editcusname, "Ravi");
        // The hyphen makes this IFSC code fail, while "SBIN0001" below is accepted.
        type(remit, R.id.editifsccode, "SBIN-001");
        remit.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter valid ifsc code", toast());
        type(remit, R.id.editifsccode, "SBIN0001");

        assertEquals("Money Remittance", text(send(remit), R.id.lblTitle));
        // The remittance of 250 leaves 500 - 250 = 250.
        assertEquals(250.0, backend.accounts.get("5550000001").balance, 0.001);
        // The spinner positions chosen in remittance() are stored as Saving and NEFT, between the
        // beneficiary bank fields and the account number.
        assertTrue(backend.remittances.get(0).contains("|Saving|NEFT|123456789|SBIN0001|"));
        assertTrue(remit.findViewById(R.id.btnSend).isClickable());
    }

    /** A remittance of 250 filled in, online. */
    private static MoneyRemittance remittance() {
        MoneyRemittance remit = screen(MoneyRemittance.class, "GPRS");
        type(remit, R.id.editcusname, "Ravi");
        type(remit, R.id.editcusmobile, "5551234567");
        type(remit, R.id.editamount, "250");
        type(remit, R.id.editbnfname, "Mira");
        type(remit, R.id.editbnfmobile, "5557654321");
        type(remit, R.id.editbnfbankname, "SBI");
        type(remit, R.id.editbnfbranch, "Surat");
        // Position 1 of the first spinner and position 2 of the second are the account type and
        // transfer mode recorded in the remittance entry.
        choose(remit, R.id.spinner1, 1);
        choose(remit, R.id.spinner2, 2);
        type(remit, R.id.editbnfbaccno, "123456789");
        type(remit, R.id.editifsccode, "SBIN0001");
        return remit;
    }

    @Test
    public void createdRetailerCanSignIn() {
        CreateRetailer create = screen(CreateRetailer.class, "GPRS");
        type(create, R.id.editCN, "Asha");
        type(create, R.id.editCM, "5550000077");
        type(create, R.id.editADD, "Surat");
        type(create, R.id.editEM, "asha@");
        create.findViewById(R.id.btnSend).performClick();
        // An address with nothing after the @ is refused before any account is created.
        assertEquals("Invalid email id", toast());
        type(create, R.id.editEM, "asha@example.com");

        // The password for the new retailer exists only in the result text, so it is captured from
        // there for the login below.
        Matcher reply = Pattern.compile("Login 5550000077 Password ([0-9]+)").matcher(text(send(create), R.id.lblResult));
        assertTrue(reply.find());
        // The new account's parent is the distributor who created it.
        assertEquals("5550000001", backend.accounts.get("5550000077").parent);
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        type(login, R.id.txtUsername, "5550000077");
        type(login, R.id.txtPassword, reply.group(1));
        login.findViewById(R.id.btnLogin).performClick();
        // The new account starts with nothing on it, so the expected outcome is the low-balance
        // toast, not a credential error.
        await(() -> "Insufficient balance.".equals(toast()));
    }

    @Test
    public void complaintBoxSendsTheComplaint() {
        ComplainBox box = screen(ComplainBox.class, "GPRS");
        type(box, R.id.Editmessage, "Balance not credited");
        box.findViewById(R.id.btnSend).performClick();
        // The subject is checked before anything is sent, even though the message is already
        // filled.
        assertEquals("Please Enter Subject", toast());
        type(box, R.id.Editsubject, "Credit");
        choose(box, R.id.spinner, 3);

        assertEquals("Complain Box", text(send(box), R.id.lblTitle));
        // The stored complaint is account, subject, priority and message, separated by bars.
        assertEquals("5550000001|Credit|high|Balance not credited", backend.complaints.get(0));
    }
}
