/*
 * Robolectric tests of signing in, against an AppServerStub on local port 18080 whose minimum app
 * version each test picks. The @After stop frees the port for the next test. login fills the form
 * as ann and taps Login. loginToLockScreen waits for that screen to finish and builds the lock
 * screen from the intent it started.
 */
package com.mivevex.yfelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.yfelock.activity.LockMainActivity;
import com.mivevex.yfelock.activity.LoginActivity;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.stub.AppServerStub;
import com.mivevex.yfelock.util.KeepAliveWithSrv;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestBase {
    private AppServerStub server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private LoginActivity login(String password, boolean savePassword) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_user)).setText("ann");
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.login_save_password)).setChecked(savePassword);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private ActivityController<LockMainActivity> loginToLockScreen(boolean savePassword) throws Exception {
        LoginActivity activity = login("pw", savePassword);
        // The server's answer arrives asynchronously, so the test polls until the login screen
        // finishes rather than checking right after the click.
        waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ADDRESS, intent.getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
        return Robolectric.buildActivity(LockMainActivity.class, intent).setup();
    }

    @Test
    public void loginOnAnotherPhoneLogsOut() throws Exception {
        server = AppServerStub.start(18080, 1);
        ActivityController<LockMainActivity> screen = loginToLockScreen(false);
        // A second /login for ann makes a new session her current one on the server, so the lock
        // screen's keep-alive gets LOGGED_IN_ELSEWHERE.
        KeepAliveWithSrv.postToSrv(app, "/login", "user", "ann", "password", "pw");
        screen.pause().resume();
        waitFor(() -> lastDialog() != null);
        assertEquals(app.getString(R.string.warm_prompt_repeat_logoff), dialogMessage());

        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The relaunched login screen must not sign straight back in, so logging out must have
        // cleared the saved login that would otherwise skip the form, as in
        // validLoginAtStartOpensLockScreen.
        assertNull(shadowOf(loginScreen).getNextStartedActivity());
    }

    @Test
    public void tooOldAppIsToldToUpdate() throws Exception {
        // Minimum version 2 makes the stub answer TOO_OLD to a keep-alive from any lower version,
        // which is shown as the update dialog.
        server = AppServerStub.start(18080, 2);
        loginToLockScreen(true);
        assertEquals("pw", PrefsManager.singleInstance(app).getUserPassword());
        waitFor(() -> lastDialog() != null);
        assertEquals(app.getString(R.string.version_to_low), dialogMessage());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        server = AppServerStub.start(18080, 1);
        // The first /login for ann fixes her stored password as pw, so logging in with bad gets
        // WRONG_PASSWORD.
        KeepAliveWithSrv.postToSrv(app, "/login", "user", "ann", "password", "pw");
        LoginActivity activity = login("bad", false);
        waitFor(() -> lastToast() != null);
        assertEquals(app.getString(R.string.login_fail), lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() {
        // No waiting: an empty field is refused before any request, so the toast is there right
        // after the click.
        login("", false);
        assertEquals(app.getString(R.string.login_empty_field), lastToast());
    }

    @Test
    public void validLoginAtStartOpensLockScreen() {
        // Saved user, password and session let the login screen skip the form and start the lock
        // screen during setup, with no server running.
        PrefsManager.singleInstance(app).saveLoginUser("ann", "pw", "s1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ADDRESS, shadowOf(activity).getNextStartedActivity()
                .getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
    }

    @Test
    public void noBoundLockIsTold() {
        PrefsManager prefs = PrefsManager.singleInstance(app);
        prefs.removeTrack(ADDRESS);
        prefs.saveLoginUser("ann", "pw", "s1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(app.getString(R.string.no_bound_lock), lastToast());
    }
}
