/*
 * Exercises LockMainActivity against the lock object and the real service: what it shows on
 * opening, how its buttons and switches command the lock, and how it reacts to disconnects, lost
 * declarations, turn-off, unbind and rotation. Helpers read a view's text, read the resource id a
 * picture or the battery menu icon was created from, tap a view and idle, and confirm the newest
 * dialog. Disconnects are caused by taking the lock out of range and idling, so the screen has
 * handled the service's broadcasts before any assertion runs.
 */
package com.mivevex.yfelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.yfelock.activity.ChangeMosPasswordActivity;
import com.mivevex.yfelock.activity.LockMainActivity;
import com.mivevex.yfelock.activity.LockModifyPwdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LockScreenTest extends AppTestBase {
    /**
     * Kept so tests can recreate, pause and resume, or send new intents to the same activity.
     */
    private ActivityController<LockMainActivity> controller;
    private LockMainActivity screen;

    private void open() {
        controller = startLockScreen();
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each tap is followed by idle, so commands to the lock and the broadcasts coming back are
     * handled before the next assertion.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks the positive button of the most recent dialog, so a dialog must already be showing.
     */
    private void confirm() {
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String status() {
        return text(R.id.lock_distanceText);
    }

    private int picture(int id) {
        // getCreatedFromResId tells which drawable resource the ImageView was given, so pictures
        // compare as R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int batteryIcon() {
        // The battery icon sits in the options menu, so a fresh menu is created and prepared by
        // hand; item 0 holds the icon.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    private void goOutOfRange() {
        // Idling lets the service handle the loss and the screen receive the status change.
        lock.setInRange(false);
        idle();
    }

    @Test
    public void opensBoundLockAndConnectsWithItsPassword() {
        open();
        assertEquals("Gate", screen.getTitle().toString());
        List<Integer> statuses = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(intent.getAction()))
                statuses.add(intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0));
        }
        // Opening sends exactly two status broadcasts, 4 then 6, because the screen connects with
        // the bound password, which the lock accepts.
        assertEquals(List.of(4, 6), statuses);
        assertEquals(app.getString(R.string.connected), status());
        // A fresh connection shows the locked picture, the battery_4 icon, an Unlock button and an
        // alert label ending in off.
        assertEquals(R.drawable.locked, picture(R.id.lock_r_photo));
        assertEquals(R.drawable.battery_4, batteryIcon());
        assertEquals(app.getString(R.string.Unlock_button), text(R.id.lock_button1));
        assertEquals(app.getString(R.string.disconn_alert) + app.getString(R.string.off), text(R.id.lock_alarmStatus));
    }

    @Test
    public void noAddressOrNoBoundLockClosesTheScreen() {
        // finish() in onCreate: Android calls neither onStart nor onResume
        assertTrue(Robolectric.buildActivity(LockMainActivity.class).create().get().isFinishing());
        // With the bound entry removed, a screen given a valid address also closes during
        // onCreate.
        prefs().removeTrack(ADDRESS);
        assertTrue(startLockScreen().get().isFinishing());
    }

    @Test
    public void newIntentSwitchesToItsLock() {
        open();
        // After newIntent, tapping the picture starts an activity carrying the new address, which
        // shows the screen switched locks.
        controller.newIntent(new Intent(app, LockMainActivity.class).putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, "AA:BB:CC:DD:EE:02"));
        tap(R.id.device_pciture);
        assertEquals("AA:BB:CC:DD:EE:02", shadowOf(screen).getNextStartedActivity().getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
    }

    @Test
    public void lockButtonWorksAfterRotation() {
        open();
        // recreate rebuilds the activity as a rotation does; the new instance must still show
        // Unlock, and its button must still command the lock.
        screen = controller.recreate().get();
        idle();
        assertEquals(app.getString(R.string.Unlock_button), text(R.id.lock_button1));
        tap(R.id.lock_button1);
        assertFalse(lock.locked);
        assertEquals(app.getString(R.string.Lock_button), text(R.id.lock_button1));
    }

    @Test
    public void refusedPasswordShowsPasswordError() {
        lock.password = "654321";
        open();
        // A refused password shows pwderror in the status line.
        assertEquals(app.getString(R.string.pwderror), status());
    }

    @Test
    public void unlockAndLockRedrawPictureAndButton() {
        open();
        tap(R.id.lock_button1);
        assertFalse(lock.locked);
        assertEquals(R.drawable.unlocked, picture(R.id.lock_r_photo));
        assertEquals(app.getString(R.string.Lock_button), text(R.id.lock_button1));
        tap(R.id.lock_button1);
        assertTrue(lock.locked);
        assertEquals(R.drawable.locked, picture(R.id.lock_r_photo));
    }

    @Test
    public void lockAnswersOpenTheirDialogsAndDisabledLockToasts() {
        // At battery 10 the unlock fails with the low-battery dialog. At 90, when the lock doesn't
        // open in time, the timeout dialog shows and the lock stays locked. A disabled lock
        // answers with a toast instead.
        lock.battery = 10;
        open();
        tap(R.id.lock_button1);
        assertEquals(app.getString(R.string.action_fail_low_battery), dialogMessage());
        lock.battery = 90;
        lock.openedInTime = false;
        tap(R.id.lock_button1);
        assertEquals(app.getString(R.string.UNLOCK_TIMEOUT_DESC), dialogMessage());
        assertTrue(lock.locked);
        lock.disabled = true;
        tap(R.id.lock_button1);
        assertEquals(app.getString(R.string.unlock_success_hint), lastToast());
    }

    @Test
    public void ringTurnsToStopAndBackOnSecondTapOrAfter20s() {
        open();
        // A first tap rings and turns the label to stop, and a second tap stops the ring. After a
        // third tap, the label returns to Ring by itself once 20 s of looper time pass.
        tap(R.id.lock_button2);
        assertTrue(lock.ringing);
        assertEquals(app.getString(R.string.ringstop), text(R.id.lock_button2));
        tap(R.id.lock_button2);
        assertFalse(lock.ringing);
        assertEquals(app.getString(R.string.Ring_button), text(R.id.lock_button2));
        tap(R.id.lock_button2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(app.getString(R.string.Ring_button), text(R.id.lock_button2));
    }

    @Test
    public void locateOpensMapAtLostLocationElseToasts() {
        // Out of range, button 1 becomes Locate. With no lost location and no phone fix it toasts;
        // once a lost location is stored, it opens a geo URI at that point.
        lock.setInRange(false);
        open();
        assertEquals(app.getString(R.string.Locate_button), text(R.id.lock_button1));
        tap(R.id.lock_button1);
        assertEquals(app.getString(R.string.no_location_data), lastToast());
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        prefs().setLastLostLocation(ADDRESS, location);
        tap(R.id.lock_button1);
        assertEquals("geo:48.5,2.25?q=48.5,2.25", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void declareLostThenRevoke() {
        lock.setInRange(false);
        open();
        // Out of range, button 2 declares the lock lost after confirmation. A second tap offers
        // revoke, and confirming it returns the status to disconnected.
        tap(R.id.lock_button2);
        confirm();
        assertTrue(prefs().isDeclaredLost(ADDRESS));
        assertEquals(app.getString(R.string.declare_lost), status());
        assertEquals(app.getString(R.string.revoke_statement), text(R.id.lock_button2));
        tap(R.id.lock_button2);
        confirm();
        assertFalse(prefs().isDeclaredLost(ADDRESS));
        assertEquals(app.getString(R.string.disconnected), status());
    }

    @Test
    public void declareLostIsRefusedOnceConnected() {
        lock.setInRange(false);
        open();
        // The dialog opened while disconnected is confirmed after connecting, so the state is
        // checked again at confirm time and the request is refused with a toast.
        tap(R.id.lock_button2);
        lock.setInRange(true);
        connect();
        confirm();
        assertEquals(app.getString(R.string.connect_not_allowed_declare_lost), lastToast());
        assertFalse(prefs().isDeclaredLost(ADDRESS));
    }

    @Test
    public void lostHintShowsFoundByOthersElseLostTime() {
        open();
        // Going out of range stores a lost time, which the detail line shows formatted by
        // Utils.convertTimeStampToLiteral.
        goOutOfRange();
        long lostAt = prefs().getLastLostTime(ADDRESS);
        assertTrue(lostAt > 0);
        assertEquals(app.getString(R.string.lost_at, com.mivevex.yfelock.util.Utils.convertTimeStampToLiteral(lostAt)),
                text(R.id.lock_textDetailInfo));
        prefs().setDeclaredLost(ADDRESS, true);
        Location location = new Location("gps");
        prefs().setLastLostLocation(ADDRESS, location);
        // Declaring the lock lost, storing a location and writing found_time_ straight into the
        // yfelock prefs, then pausing and resuming, makes the detail line end with the
        // found-by-others hint.
        app.getSharedPreferences("yfelock", Context.MODE_PRIVATE).edit().putLong("found_time_" + ADDRESS, lostAt).commit();
        controller.pause().resume();
        assertTrue(text(R.id.lock_textDetailInfo).endsWith(app.getString(R.string.other_found_position_hint)));
    }

    @Test
    public void manualRescanShowsScanningAndStopsAfter25sOrOnConnect() {
        // A turned-off, closed lock shows closed under a visible overlay. Tapping the overlay
        // starts a manual scan, which falls back to closed after 25 s when nothing answers.
        lock.turnedOff = true;
        prefs().setClosedTrack(ADDRESS, true);
        open();
        assertEquals(app.getString(R.string.closed), status());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_overlay).getVisibility());
        tap(R.id.lock_overlay);
        assertEquals(app.getString(R.string.itrack_is_scaning), status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(app.getString(R.string.closed), status());
        // With the lock on again, a second scan connects within 1 s and the overlay hides.
        lock.turnedOff = false;
        tap(R.id.lock_overlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.connected), status());
        assertEquals(View.GONE, screen.findViewById(R.id.lock_overlay).getVisibility());
    }

    @Test
    public void phoneAlertSwitchSetsLabelAndDisconnectNotifies() {
        open();
        // The help dialog includes the disconn_alert_trackr text.
        tap(R.id.lock_helpButton);
        assertTrue(dialogMessage().contains(app.getString(R.string.disconn_alert_trackr)));
        ((CheckBox) screen.findViewById(R.id.lock_phone_alert_checkbox)).setChecked(true);
        assertTrue(prefs().getPhoneAlertCfg(ADDRESS));
        assertEquals(app.getString(R.string.phone_alart_tip), lastToast());
        assertEquals(app.getString(R.string.disconn_alert) + app.getString(R.string.on), text(R.id.lock_alarmStatus));
        goOutOfRange();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void sleepPeriodKeepsAlarmOffAndTipSaysWhy() {
        prefs().savePhoneAlert(ADDRESS, true);
        // A sleep period from 5 minutes ago to 5 minutes ahead covers the current time. The tip
        // then names the sleep period, and a disconnect posts no notification even with phone
        // alert on.
        setSleepAroundNow(-5, 5);
        open();
        tap(R.id.lock_alarmStatus);
        String tip = dialogMessage();
        assertTrue(tip.contains(app.getString(R.string.disconn_alert_sleep)));
        assertFalse(tip.contains(app.getString(R.string.disconn_alert_trackr)));
        goOutOfRange();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void batteryIconFollowsLevelAndConnection() {
        open();
        // A battery read at 30 shows battery_2, and after a disconnect the same level shows as
        // battery_dis_2.
        lock.battery = 30;
        service.startReadBattery(ADDRESS);
        idle();
        assertEquals(R.drawable.battery_2, batteryIcon());
        goOutOfRange();
        assertEquals(R.drawable.battery_dis_2, batteryIcon());
        assertEquals(app.getString(R.string.disconnected), status());
    }

    @Test
    public void passwordPagesOpenOnlyWhenConnected() {
        open();
        // While connected, both password screens open, and the mos one carries the lock's address.
        // After a disconnect the mos row starts nothing and toasts instead.
        tap(R.id.rl_modifyConnectionPassword);
        assertEquals(LockModifyPwdActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.rl_modify_mos_password);
        Intent mos = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangeMosPasswordActivity.class.getName(), mos.getComponent().getClassName());
        assertEquals(ADDRESS, mos.getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
        goOutOfRange();
        tap(R.id.rl_modify_mos_password);
        // getNextStartedActivity removes each intent it returns, so null here means nothing new
        // was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.disconnect_not_allowed_action), lastToast());
    }

    @Test
    public void turnOffClosesLockAndOffersTurnOn() {
        open();
        // Confirming turn-off switches the lock off, and the screen shows closed, the overlay and
        // a turn-on label.
        tap(R.id.rl_turnOffTrack);
        confirm();
        assertTrue(lock.turnedOff);
        assertEquals(app.getString(R.string.closed), status());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_overlay).getVisibility());
        assertEquals(app.getString(R.string.turn_on_itrack), text(R.id.txtViewturnOffLock));
    }

    @Test
    public void turnOffRefusedWhenUnsupportedOrNotConnected() {
        // When the lock doesn't support turn-off, the tap shows a dialog. Out of range, tapping
        // and confirming the newest dialog ends in the disconnect_not_allowed_close toast.
        lock.turnOffSupported = false;
        open();
        tap(R.id.rl_turnOffTrack);
        assertEquals(app.getString(R.string.device_not_support_turnoff), dialogMessage());
        goOutOfRange();
        tap(R.id.rl_turnOffTrack);
        confirm();
        assertEquals(app.getString(R.string.disconnect_not_allowed_close), lastToast());
    }

    @Test
    public void unbindForgetsLockAndCloses() {
        open();
        // After confirmation, unbinding removes the lock from prefs, toasts and closes the screen.
        tap(R.id.lock_unbind);
        confirm();
        assertNull(prefs().getTrack(ADDRESS));
        assertEquals(app.getString(R.string.unbind_successfully), lastToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoLockSwitchCommandsLockOrGoesBack() {
        open();
        CheckBox box = screen.findViewById(R.id.lock_auto_checkbox);
        // setChecked fires the listener at once, and idle lets the lock's answer arrive, which
        // sets autoLock and toasts the description.
        box.setChecked(true);
        idle();
        assertTrue(lock.autoLock);
        assertEquals(app.getString(R.string.auto_lock_desc), lastToast());
        goOutOfRange();
        // While disconnected, unchecking is undone at once: the box stays checked and a toast
        // explains why.
        box.setChecked(false);
        assertTrue(box.isChecked());
        assertEquals(app.getString(R.string.disconnect_not_allowed_action), lastToast());
    }

    @Test
    public void autoLockUnsupportedTogglesBackAndHidesRow() {
        lock.autoLockSupported = false;
        open();
        CheckBox box = screen.findViewById(R.id.lock_auto_checkbox);
        // When auto lock is unsupported, checking the box unticks it with a toast, and a freshly
        // opened screen hides the auto-lock row.
        box.setChecked(true);
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.NOT_SUPPORT_AUTOLOCK_ACTION), lastToast());
        assertEquals(View.GONE, startLockScreen().get().findViewById(R.id.lock_auto_rly).getVisibility());
    }
}
