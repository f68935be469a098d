/*
 * Lets the user type a new mos password twice and sends it to one lock through the bound
 * BluetoothLeService, then waits for the lock's answer. The service is bound in onCreate and
 * unbound in onDestroy. The answer receiver is registered only between onResume and onPause. A
 * valid click calls startCfgChgMosPwd. The receiver then closes the screen on ACK_MOS_PWD or shows
 * a failure toast on ACK_FAIL.
 */
package com.mivevex.yfelock.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.service.BluetoothLeService;
import com.mivevex.yfelock.util.Utils;

/**
 * Screen for changing the mos password of the lock whose address arrives in the intent extra.
 */
public class ChangeMosPasswordActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Lock address read from the launching intent; it is passed unchanged to the service.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set in onServiceConnected and cleared on disconnect, so it stays null until the binding has
     * connected.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Result of bindService; onDestroy unbinds only when this is true, since unbinding a
     * connection that was never bound throws.
     */
    private boolean mServiceBound;
    /**
     * Tracks whether mGattUpdateReceiver is registered, so onResume and onPause register and
     * unregister it exactly once each.
     */
    private boolean mRegisterBluetoothSrv = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service puts the answer code under this extra; -1 when it is absent, which
            // matches neither case below.
            int cause = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);
            // ACK_MOS_PWD means the lock accepted the new password, so the screen closes.
            if (cause == BluetoothLeService.ACK_MOS_PWD) {
                Utils.toastShow(ChangeMosPasswordActivity.this, R.string.modify_mos_pwd_succ);
                finish();
            } else if (cause == BluetoothLeService.ACK_FAIL) {
                Utils.toastShow(ChangeMosPasswordActivity.this, R.string.modify_mos_pwd_fail);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothDeviceAddress = getIntent().getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY);
        setContentView(R.layout.activity_change_mos_pwd);
        setTitle(R.string.modify_mos_password);
        findViewById(R.id.mosPwdOk).setOnClickListener(this);
        // BIND_AUTO_CREATE starts the service if needed; the service reference arrives later in
        // onServiceConnected.
        mServiceBound = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceBound)
            unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mRegisterBluetoothSrv) {
            // Filters on the plain action string the service uses for command answers.
            registerReceiver(mGattUpdateReceiver, new IntentFilter("ACTION_LOCK_CAUSE_ACK_CHG"));
            mRegisterBluetoothSrv = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    @Override
    public void onClick(View v) {
        String first = ((EditText) findViewById(R.id.mosPwdFirst)).getText().toString();
        String second = ((EditText) findViewById(R.id.mosPwdDouble)).getText().toString();

        // Checks run in order. An empty first field is refused first, then a mismatch, so "1234"
        // and "1243" give the mismatch toast. An empty second field needs no check of its own,
        // because it cannot equal a non-empty first field.
        if (first.isEmpty()) {
            Utils.toastShow(this, R.string.mos_password_empty);
        } else if (!first.equals(second)) {
            Utils.toastShow(this, R.string.the_two_passwords_do_not_match);
        } else {
            // Only sends the command; success or failure arrives later through
            // mGattUpdateReceiver.
            mBluetoothLeService.startCfgChgMosPwd(mBluetoothDeviceAddress, first);
        }
    }
}
