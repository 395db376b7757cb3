/*
 * Base class for the app's screen tests. Each test gets a freshly started backend and granted
 * contacts and call-log permissions, and afterwards the app's worker threads are joined before the
 * backend stops. The static helpers sign in through saved prefs, pump the main looper until a
 * condition holds, catch started activities, texts and toasts, and fake the address book, so
 * subclasses drive screens as a user would.
 */
package com.priberel.mdrecharge;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend replacement (stubs/) with fresh state for each test; helpers to drive screens. */
public abstract class BackendTest {
    /**
     * Static so that the static helpers and subclasses reach the current test's backend; it is
     * replaced in every startBackend.
     */
    static Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        // Granted up front so that screens reading contacts or the call log go ahead without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALL_LOG);
    }

    @After
    public void stopBackend() throws InterruptedException {
        // Joined first so that requests still in flight finish against this backend, not after it
        // stops or during the next test.
        workersDone();
        backend.stop();
    }

    /** The app's own worker threads post to the main looper when done: lets them finish. */
    static void workersDone() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed new Thread, so this catches the app's
            // plain threads. Each join waits at most 5 seconds, so a stuck thread cannot hang the
            // run.
            if (t.getName().startsWith("Thread-")) t.join(5000);
        }
    }

    /** The servers stop answering, so each request fails as it does without a connection. */
    static void serversDown() {
        backend.stop();
    }

    /** Signs the app in as a phone's user would have: the prefs Login_Activity saves. */
    static void signIn(String mode, String user, String password, String usertype) {
        // commit writes at once, so a screen built right after reads these values. The gateway
        // saved here is the one awaitSms checks every text against.
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrecharge", Context.MODE_PRIVATE).edit()
                .putString("webservice", mode).putString("username", user).putString("password", password)
                .putString("usertype", usertype).putString("keyword", "MDR").putString("gateway", "5550009999").commit();
    }

    /** Runs the main looper until the condition holds; background threads and AsyncTasks run for real. */
    static void await(BooleanSupplier done) {
        // There is a 15-second overall limit. Each round runs the queued main-looper tasks and
        // sleeps 20 ms so background threads can post more.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    static Intent awaitStarted() {
        await(() -> {
            Intent i; // pickers the app started for a result are answered by the test itself
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && i.getComponent() == null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // True once a started activity with a component is waiting; peek leaves it queued for
            // the call below.
            return i != null;
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    static <T extends Activity> T awaitScreen(Class<T> screen) {
        Intent next = awaitStarted();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built from the app's own intent, so the screen sees the extras it was started with.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Address book and call log answering every query with one row holding this number. */
    static void phoneBook(String number) {
        ContentProvider provider = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // Holds the columns of both the contacts and the call-log queries, so one provider
                // answers either authority; the URI, projection and selection are ignored.
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "data1", "has_phone_number", "contact_id",
                        "number", "type", "date", "duration"});
                c.addRow(new Object[]{1, number, "1", 1, number, "2", "1765843200000", "42"});
                return c;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // Registered under both authorities, so any later query on either one gets the single row
        // above.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
        ShadowContentResolver.registerProviderInternal("call_log", provider);
    }

    /** A contact picked from the address book, as the picker hands it back. */
    static Intent picked() {
        // The data URI of row 1; the provider above answers it like any other query.
        return new Intent().setData(Uri.parse("content://com.android.contacts/data/1"));
    }

    static SmsManager sms() {
        return SmsManager.getDefault();
    }

    /** Waits for the text the app sends to the gateway and returns it. */
    static String awaitSms() {
        // Waits until the shadow has recorded a sent text.
        await(() -> shadowOf(sms()).getLastSentTextMessageParams() != null);
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams p = shadowOf(sms()).getLastSentTextMessageParams();
        // Every text must go to the gateway that signIn saves.
        org.junit.Assert.assertEquals("5550009999", p.getDestinationAddress());
        // Cleared so the next awaitSms waits for a new text instead of returning this one.
        shadowOf(sms()).clearLastSentTextMessageParams();
        return p.getText();
    }

    /** Waits for the word that a text to the gateway failed, and clears it for the next one. */
    static void awaitNotSent() {
        await(() -> "Message not sent.".equals(toast()));
        // Reset so a later wait cannot match this toast again.
        ShadowToast.reset();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a spinner entry as a user's tap does: the selection, then the listener's call. */
    static void choose(Activity a, int spinnerId, int position) {
        android.widget.Spinner s = a.findViewById(spinnerId);
        s.setSelection(position);
        // The listener gets no row view, and the position serves as both position and id.
        if (s.getOnItemSelectedListener() != null) s.getOnItemSelectedListener().onItemSelected(s, null, position, position);
    }

    static String text(Activity screen, int id) {
        // The id must name a TextView, or the cast throws.
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
