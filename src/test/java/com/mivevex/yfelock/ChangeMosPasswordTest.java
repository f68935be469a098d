/*
 * Checks the screen that sets the lock's mos password. enter fills both fields, taps OK, idles the
 * looper and returns the activity so tests can see whether it finished. A matching pair on a
 * connected lock reaches the lock, toasts success and closes the screen; an empty or mismatched
 * pair leaves it open with its own toast.
 */
package com.mivevex.yfelock;

import static com.mivevex.yfelock.activity.LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.mivevex.yfelock.activity.ChangeMosPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangeMosPasswordTest extends AppTestBase {
    private ChangeMosPasswordActivity enter(String first, String second) {
        Intent intent = new Intent(app, ChangeMosPasswordActivity.class).putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, ADDRESS);
        // setup runs the start-up lifecycle before the fields are filled.
        ChangeMosPasswordActivity screen = Robolectric.buildActivity(ChangeMosPasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.mosPwdFirst)).setText(first);
        ((EditText) screen.findViewById(R.id.mosPwdDouble)).setText(second);
        screen.findViewById(R.id.mosPwdOk).performClick();
        idle();
        return screen;
    }

    @Test
    public void newMosPasswordReachesTheLock() {
        connect();
        ChangeMosPasswordActivity screen = enter("888888", "888888");
        assertEquals("888888", lock.mosPassword);
        assertEquals(app.getString(R.string.modify_mos_pwd_succ), lastToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrDifferentPasswordsAreRefused() {
        // These cases run without connect(), so the refusals come from checks on the input alone.
        assertFalse(enter("", "").isFinishing());
        assertEquals(app.getString(R.string.mos_password_empty), lastToast());
        assertFalse(enter("888888", "9999").isFinishing());
        assertEquals(app.getString(R.string.the_two_passwords_do_not_match), lastToast());
    }
}
