package com.priberel.mdrecharge;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend replacement (stubs/) with fresh state for each test class; helpers to drive screens. */
public abstract class BackendTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALL_LOG);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Signs the app in as a phone's user would have: the prefs Login_Activity saves. */
    static void signIn(String mode, String user, String password, String usertype) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrecharge", Context.MODE_PRIVATE).edit()
                .putString("webservice", mode).putString("username", user).putString("password", password)
                .putString("usertype", usertype).putString("keyword", "MDR").putString("gateway", "5550009999").commit();
    }

    /** Runs the main looper until the condition holds; background threads and AsyncTasks run for real. */
    static void await(BooleanSupplier done) {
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
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    static <T extends Activity> T awaitScreen(Class<T> screen) {
        Intent next = awaitStarted();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
