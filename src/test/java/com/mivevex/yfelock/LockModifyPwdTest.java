/*
 * Tests the connection-password screen on a connected lock. A valid change first opens a
 * confirmation dialog whose OK button stays disabled until Yes is typed. Only after the lock
 * answers are its password and prefs changed and a success message shown. A wrong old password, a
 * mismatched pair or a 4-character password each gives its own toast and leaves the lock's
 * password unchanged. The help link shows the connection-password hint.
 */
package com.mivevex.yfelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.mivevex.yfelock.activity.LockModifyPwdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LockModifyPwdTest extends AppTestBase {
    private LockModifyPwdActivity screen;

    private void open() {
        // connect runs before the screen opens, so the screen starts with a connected lock.
        connect();
        Intent intent = new Intent(app, LockModifyPwdActivity.class).putExtra(LockModifyPwdActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, ADDRESS);
        screen = Robolectric.buildActivity(LockModifyPwdActivity.class, intent).setup().get();
        idle();
    }

    private void enter(String old, String first, String second) {
        ((EditText) screen.findViewById(R.id.lockoldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.locknewPwdFirst)).setText(first);
        ((EditText) screen.findViewById(R.id.locknewPwdDouble)).setText(second);
        screen.findViewById(R.id.changePassButton).performClick();
    }

    @Test
    public void newPasswordConfirmedWithYesIsKeptOnLocksAnswer() {
        open();
        enter(PASSWORD, "654321", "654321");
        AlertDialog confirm = lastDialog();
        Button ok = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled; typing Yes into the dialog's field enables it at once, with no
        // looper step.
        assertFalse(ok.isEnabled());
        ((EditText) confirm.findViewById(R.id.txtYesInput)).setText("Yes");
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertEquals("654321", lock.password);
        assertEquals("654321", prefs().getDevicePassword(ADDRESS));
        // The success message is formatted with the new password.
        assertEquals(app.getString(R.string.modify_lock_pwd_succ, "654321"), dialogMessage());
    }

    @Test
    public void wrongOldDifferentOrShortPasswordsAreRefused() {
        open();
        enter("000000", "654321", "654321");
        assertEquals(app.getString(R.string.old_password_error), lastToast());
        enter(PASSWORD, "654321", "654322");
        assertEquals(app.getString(R.string.the_two_passwords_do_not_match), lastToast());
        enter(PASSWORD, "6543", "6543");
        assertEquals(app.getString(R.string.device_password_length_is_6_chars), lastToast());
        // None of the three refused entries reaches the lock.
        assertEquals(PASSWORD, lock.password);
    }

    @Test
    public void helpShowsConnectionPasswordHint() {
        open();
        screen.findViewById(R.id.conn_pwd_help).performClick();
        assertEquals(app.getString(R.string.CONN_PWD_HELP_HINT), dialogMessage());
    }
}
