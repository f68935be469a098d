/*
 * Fills the form from saved credentials and skips the form when a user and session are already
 * stored. A login posts the user and password to the server on a worker thread. The answer is
 * handed to the main thread through mHandler. A reply starting with "OK " stores the credentials
 * and session and opens the first bound lock. openLockScreen needs at least one bound lock in
 * PrefsManager; with none it only shows a toast and this screen stays.
 */
package com.mivevex.yfelock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.util.KeepAliveWithSrv;
import com.mivevex.yfelock.util.TrackLog;
import com.mivevex.yfelock.util.Utils;

import java.io.IOException;
import java.util.List;

//Launcher: logs the user in with the app server, then opens the bound lock's screen
public class LoginActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LoginActivity";
    /**
     * Bound to the main looper, so the server answer can show toasts and start activities from the
     * worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PrefsManager mPrefsManager;
    private EditText mUserEdit;
    private EditText mPasswordEdit;
    private CheckBox mSavePasswordBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());

        mUserEdit = (EditText) findViewById(R.id.login_user);
        mPasswordEdit = (EditText) findViewById(R.id.login_password);
        mSavePasswordBox = (CheckBox) findViewById(R.id.login_save_password);
        mUserEdit.setText(mPrefsManager.getUserName());
        // getUserPassword is null unless the save-password box was on at the last login, so the
        // field then stays empty.
        mPasswordEdit.setText(mPrefsManager.getUserPassword());
        mSavePasswordBox.setChecked(mPrefsManager.isSavePasswordChecked());
        findViewById(R.id.login_button).setOnClickListener(this);

        // An earlier login with a stored session skips the form; validUserLog needs both a user
        // name and a session id.
        if (mPrefsManager.validUserLog())
            openLockScreen();
    }

    @Override
    public void onClick(View v) {
        final String user = mUserEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            Utils.toastShow(this, R.string.login_empty_field);
            return;
        }

        // Stored before the request because saveLoginUser reads this flag to decide whether to
        // keep the password; unchecking also deletes a password saved earlier.
        mPrefsManager.setSavePasswordChecked(mSavePasswordBox.isChecked());
        // The request runs off the main thread because Android forbids network calls on it.
        new Thread() {
            @Override
            public void run() {
                // Stays null on IOException, which the main-thread part treats as a failed login.
                String answer = null;
                try {
                    answer = KeepAliveWithSrv.postToSrv(LoginActivity.this, "/login", "user", user, "password", password);
                } catch (IOException e) {
                    TrackLog.w(LOG_TAG, "no answer from the app server: " + e);
                }

                // Final copy so the anonymous Runnable can capture it.
                final String result = answer;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The server answers "OK <session>" to a good login
                        if (result == null || !result.startsWith("OK ")) {
                            Utils.toastShow(LoginActivity.this, R.string.login_fail);
                            return;
                        }
                        // substring(3) drops the "OK " prefix, so "OK a1b2" stores the session
                        // "a1b2".
                        mPrefsManager.saveLoginUser(user, password, result.substring(3));
                        openLockScreen();
                    }
                });
            }
        }.start();
    }

    private void openLockScreen() {
        // getTracks iterates a stored set, so tracks.get(0) is whichever address that set yields
        // first.
        List<TrackR> tracks = mPrefsManager.getTracks();
        if (tracks.isEmpty()) {
            Utils.toastShow(this, R.string.no_bound_lock);
            return;
        }

        Intent intent = new Intent(this, LockMainActivity.class);
        intent.putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, tracks.get(0).getAddress());
        startActivity(intent);
        // finish removes the login screen, so Back from the lock screen does not return to it.
        finish();
    }
}
