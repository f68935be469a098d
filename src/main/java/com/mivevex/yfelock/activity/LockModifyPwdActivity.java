/*
 * Changes the password of one Bluetooth lock, whose address arrives in the launching intent under
 * BLUETOOTH_ADDRESS_BUNDLE_KEY. onCreate binds BluetoothLeService, and the connection callback
 * stores the service for later use. The change button runs changePassword, which checks the
 * entries against PrefsManager and then opens a confirmation dialog. Typing "yes" in that dialog
 * enables OK, which sends the old and new password to the service. A receiver, registered in
 * onResume and removed in onPause, waits for the acknowledgement broadcast and then shows a
 * success dialog that closes the activity.
 */
package com.mivevex.yfelock.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.service.BluetoothLeService;
import com.mivevex.yfelock.util.TrackLog;
import com.mivevex.yfelock.util.Utils;

public class LockModifyPwdActivity extends AppBaseActivity implements
		View.OnClickListener {

	/**
	 * Not final: the connection callback appends the device's track name, so log lines written
	 * after binding carry it.
	 */
	public String LOG_TAG = "LockModifyPwdActivity";

	/**
	 * Bluetooth address Extras Key in Intent extra.
	 */
	public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

	/*Bluetooth device address*/
	public String mBluetoothDeviceAddress;

	/* Preferences manager */
	private PrefsManager mPrefMgr;

	/**
	 * Service to connect to BluetoothLE and collect information
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Holds the return value of bindService; onDestroy unbinds only when it is true.
	 */
	private boolean mServiceBound;

	/**
	 * Define service connection callback
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service reference stays null until this callback runs, and it goes back to null
			// on disconnect; the confirm button's click handler calls through it.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Update log tag
			LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	

    private void showModifyPwdSuccDlg(){
    	AlertDialog.Builder dlg = new AlertDialog.Builder(LockModifyPwdActivity.this);
    	dlg.setTitle(R.string.modify_lock_password);
    	// The password shown is read from PrefsManager when the dialog is built, not taken from
    	// what the user typed.
    	dlg.setMessage(getString(R.string.modify_lock_pwd_succ,mPrefMgr.getDevicePassword(mBluetoothDeviceAddress)));
        
    	dlg.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	LockModifyPwdActivity.this.finish();
                    }
                });
    	dlg.show();        	    
    }

	// Used to update broadcast from BluetoothLeService
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The literal action string must match the one added in
			// makeBroadcastReceiverIntentFilter, or the acknowledgement is never seen.
			if("ACTION_LOCK_CAUSE_ACK_CHG".equals(action)){
				// A missing extra yields -1, and only ACK_PWD triggers the dialog.
				int cause = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);
				if(BluetoothLeService.ACK_PWD == cause){
					showModifyPwdSuccDlg();
				}
			}
		}

	};

	/**
	 * Pairs registerReceiver with unregisterReceiver, so the receiver is never registered twice or
	 * unregistered while not registered.
	 */
	private boolean mRegisterBluetoothSrv = false;

	/**
	 * Invoked when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		this.mBluetoothDeviceAddress = intent
				.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

		setContentView(R.layout.modify_conn_pwd);
        mPrefMgr = PrefsManager.singleInstance(this);

        findViewById(R.id.changePassButton).setOnClickListener(this);
        findViewById(R.id.conn_pwd_help).setOnClickListener(this);

		// BIND_AUTO_CREATE starts the service if it is not already running.
		mServiceBound = bindService(new Intent(this, BluetoothLeService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// called when key pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns true for every key, so all key-down events are consumed here; only Back has an
		// effect.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds whenever bindService succeeded, connected or not.
		if (this.mServiceBound) {
			this.unbindService(this.mServiceConnection);
		}

		TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + ":onDestroy complete");
	}

	/**
	 * The RSSI action also reaches onReceive, which ignores it.
	 */
	private IntentFilter makeBroadcastReceiverIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter(
				"com.mivevex.bluetooth.le.ACTION_RSSI_READ");
		intentFilter.addAction("ACTION_LOCK_CAUSE_ACK_CHG");

		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!this.mRegisterBluetoothSrv) {
			this.registerReceiver(this.mGattUpdateReceiver,
					makeBroadcastReceiverIntentFilter());
			this.mRegisterBluetoothSrv = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because the receiver is removed here, an acknowledgement that arrives while the activity
		// is paused is not seen.
		if (this.mRegisterBluetoothSrv) {
			this.unregisterReceiver(this.mGattUpdateReceiver);
			this.mRegisterBluetoothSrv = false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.changePassButton:
				changePassword();
				break;
            case R.id.conn_pwd_help:{
                AlertDialog.Builder abDlg = new AlertDialog.Builder(this);
                abDlg.setTitle(R.string.CONFIRM_DLG_TITLE);
                abDlg.setMessage(R.string.CONN_PWD_HELP_HINT);
                // The empty listener means the button only dismisses the help dialog.
                abDlg.setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                abDlg.show();
            }
                break;

		}
	}



	/**
	 * Validates the entered passwords and asks the user to confirm the
	 * change of the lock password
	 */
	public void changePassword() {
		// pull password and confirmation info from form
		EditText oldPwdText = (EditText) findViewById(R.id.lockoldPassword);
		EditText newPwdTextFirst = (EditText) findViewById(R.id.locknewPwdFirst);
		EditText newPwdTextDouble = (EditText) findViewById(R.id.locknewPwdDouble);

		final String strOldPwd = oldPwdText.getText().toString();
		final String strNewPwdFst = newPwdTextFirst.getText().toString();
		final String strNewPwdSnd = newPwdTextDouble.getText().toString();

		// Only the first failing check shows a toast. For example, with the correct old password
		// and "12345" in both new fields, the first two checks pass and the length message is
		// shown.
		if (!strOldPwd.equals(mPrefMgr.getDevicePassword(mBluetoothDeviceAddress))) {
			Utils.toastShow(this, R.string.old_password_error);
		} else if (!strNewPwdFst.equals(strNewPwdSnd)) {
			Utils.toastShow(this, R.string.the_two_passwords_do_not_match);
		} else if (strNewPwdSnd.length() != 6) {
			Utils.toastShow(this, R.string.device_password_length_is_6_chars);
		} else {
			showConfirmModifyPwd(strOldPwd, strNewPwdSnd);
		}

	}

	/**
	 * Enables the dialog's OK button only while the field reads "yes" in any letter case.
	 */
	private class EditChangedListener implements TextWatcher {
		public Button mOkButton;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable et) {
			// Lowercasing lets "YES" and "Yes" match. Whitespace is not trimmed, so "yes " keeps
			// the button disabled.
			String s = et.toString().toLowerCase();
			if(s.equals("yes")){
				mOkButton.setEnabled(true);
			}
			else
			{
				mOkButton.setEnabled(false);
			}

	}
	}
	private void showConfirmModifyPwd(final String strInputOldPwd, final String strInputConfPwd){
		// get the custom dialog
		LayoutInflater layIntfInflater = LayoutInflater.from(this);
		View dlgView = layIntfInflater.inflate(R.layout.active_mdf_pwd_succ, null);


		String strPrepareMdfPwd = getString(R.string.modify_lock_prepare_confirm,strInputConfPwd);
		EditText txtYesInput = (EditText) dlgView.findViewById(R.id.txtYesInput);
		TextView txtShowDlg = (TextView)dlgView.findViewById(R.id.textViewShowMdfPwdSucc);
        txtShowDlg.setText(strPrepareMdfPwd);
		AlertDialog.Builder abDlg = new AlertDialog.Builder(LockModifyPwdActivity.this);
		abDlg.setTitle(getString(R.string.modify_password_succ_title));

		abDlg.setView(dlgView);

		// The null listener is replaced after show(). The new handler dismisses the dialog itself,
		// so a disabled button cannot close it.
		abDlg.setPositiveButton(R.string.ok, null);
		final AlertDialog alertDialog = abDlg.create();
		alertDialog.show();
		// getButton returns the button only after show(), which is why the dialog is created and
		// shown first.
		Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);


		// OK stays disabled until the user types "yes"
		EditChangedListener ecListener = new EditChangedListener();
		ecListener.mOkButton = btn;
		// The button is disabled before the watcher is attached, so it starts disabled until the
		// first edit produces "yes".
		btn.setEnabled(false);
		txtYesInput.addTextChangedListener(ecListener);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				// This only starts the change on the device. Success is reported later by the
				// ACK_PWD broadcast, which opens showModifyPwdSuccDlg.
				LockModifyPwdActivity.this.mBluetoothLeService.startCfgChgPwd(mBluetoothDeviceAddress, strInputOldPwd,
						strInputConfPwd);
			}
		});

	}


}
