/*
 * Shows and controls one Bluetooth lock on a two-page screen; the lock is chosen by the address
 * passed in the launching intent. The activity binds to BluetoothLeService in onCreate. Every
 * status update reads from that service and from PrefsManager, so most methods fall back to
 * defaults or do nothing until onServiceConnected has stored the service. Service broadcasts for
 * this device's address drive updateTrackStateUi and the ring, RSSI and battery handling while the
 * screen is in front; onResume registers the receiver and onPause unregisters it and drops pending
 * handler messages. Taps on the two pager fragments come back through the listener callbacks and
 * are checked against the connection state before commands go to the service.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.TrackRApplication;
import com.mivevex.yfelock.fragment.LockFirstFragment;
import com.mivevex.yfelock.fragment.LockSecondFragment;
import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.service.BluetoothLeService;
import com.mivevex.yfelock.util.CsstSHImageData;
import com.mivevex.yfelock.util.CustomImageButton;
import com.mivevex.yfelock.util.KeepAliveWithSrv;
import com.mivevex.yfelock.util.LocUtils;
import com.mivevex.yfelock.util.TrackLog;
import com.mivevex.yfelock.util.Utils;

import java.util.HashMap;

//Main Activity for mTrack View
public class LockMainActivity extends AppBaseActivity implements View.OnClickListener, LockFirstFragment.OnFragmentInteractionListener, LockSecondFragment.OnFragmentInteractionListener {
    public static final int MAX_TRACKIMG_EDGE_STATUS_PIEX = 10;
    /**
     * Track status value the service reports for a connected lock. It is compared with
     * getTrackStatus and with the EXTRA_DATA of connection-change broadcasts.
     */
    private static final int TRACK_STATUS_CONNECTED = 6;
    /**
     * Bounds of an RSSI range in dBm. MAX_RSSI_LEVEL is the one compared in this class, in
     * updateConnStatus.
     */
    public static final int MIN_RSSI_LEVEL = -105;
    public static final int MAX_RSSI_LEVEL = -60;                 //very near level, used to user-experience
    /**
     * Intent extra key that carries the device address. It is read in onCreate and onNewIntent and
     * passed on to the edit, lock password and change-password activities.
     */
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

    /**
     * Handler message ids. MSG_RESET_RING_STATE is posted TIME_RINGING_STATE_KEEP after the ring
     * command write is reported, so the ring button goes back to idle even when no stop event ever
     * arrives.
     */
    public static final int MSG_RESET_RING_STATE = 1;      //用于超时20秒，无法获得蓝牙状态后，复位UI
    public static final int MSG_ENABLE_RING_BUTTON = 2;
    /**
     * Posted one second after onResume. Its handler starts RSSI polling if the track is already
     * connected by then.
     */
    private static final int MSG_DELAY_INIT = 3;
    /**
     * Posted by startRotate to end a manual scan after its time limit.
     */
    private static final int MSG_STOP_TRACK_SCAN = 4;
    /**
     * 20 000 ms, the delay used for MSG_RESET_RING_STATE.
     */
    public static final int TIME_RINGING_STATE_KEEP = 1000 * 20;    //retry to receive a ring status event in 20 seconds

    /**
     * Button tags stored with setTag by updateLockButtonStatus. onSeg1ButtonClick matches them as
     * strings to decide what a tap on a first-page button does.
     */
    private static final String BT_DECLARE_LOST_TAG = "10";
    private static final String BT_REVOKE_DECLARE_LOST_TAG = "11";
    private static final String BT_RING_ILOCKER = "12";
    private static final String BT_ACT_LOCK = "13";
    private static final String BT_ACT_UNLOCK = "14";
    private static final String BT_LOCATE_ILOCK = "15";
    private static final String BT_TURNOFF_BUTTON_TAG = "16";
    private static final int APP_NEED_TAKE_PHOTO_RSLT = 19;
    /**
     * Not final: onServiceConnected appends the track name, so log lines written after the bind
     * carry that name.
     */
    private String LOG_TAG = "TrackRActivity";
    /**
     * 20 s. startRotate adds 5 s to this, so a manual scan stops after 25 000 ms.
     */
    private static final int TIMER_PERIOD_IN_MS = 1000 * 20;             // 20 seconds

    private PrefsManager mPrefsManager;

    private ImageView mOverlayTrackr;
    /**
     * Reloaded from PrefsManager by updateTrackStateUi on every refresh; a null result there
     * finishes the activity.
     */
    private TrackR mTrack;
    private String mBluetoothDeviceAddress;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Until then the
     * update methods use their default values.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Result of bindService, checked in onDestroy before unbinding.
     */
    private boolean mServiceBound;
    /**
     * True between onResume and onPause. onServiceConnected and the connection-change broadcast
     * start RSSI polling and stop the scan animation only while it is set.
     */
    private boolean mActiveInForground = false;

    /**
     * Ring state per device address. It is true once the ring command write is reported and false
     * after a stop or a reset; toggleRing and turnOffRing treat a missing entry as not ringing.
     */
    private HashMap<String, Boolean> mRingStateMap = new HashMap<String, Boolean>();

    private TextView mTrackStatusView;
    private TextView mOverlayText;
    private CustomImageButton mOverlay;
    private TextView mAlarmStatus;
    private TextView mTrackHintInfoView;
    private CustomImageButton mLockStatusImg;
    private ImageView mTrackBgImage;
    private CustomImageButton mTrackImage;
    /**
     * Boxed Boolean, set to false in onCreate. stopRotate and updateTrackStateUi unbox it, so it
     * must be set before either of them runs.
     */
    private Boolean isRotating;

    /**
     * Cached by configureAlarmStatus and read back by showAlarmTip. The tip therefore reflects the
     * values from the last onResume or phone-alert switch.
     */
    private boolean isOutsideSleepAlarmPeriod;
    private boolean isTrackrAlarmOn;
    private boolean isSafeWifiOff;

    /**
     * Created in onCreate only when the application context is available. onResume calls
     * checkKeepAliveWithSrv on it.
     */
    private KeepAliveWithSrv mKeepAliveInst;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //update Button image according to the mTrack status
    private void updateLockStatusPicture() {
        // Default for when no service is bound. The image is changed only inside the service
        // branch, so without a service the current picture stays as it is.
        TrackR.eLockStatus lockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;

        if (mBluetoothLeService != null) {
            lockStatus = mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress);

            // A disabled lock always shows the locked picture, whatever lock status the service
            // reports.
            if (mBluetoothLeService.isLockDisable(mBluetoothDeviceAddress))
                //传统锁开关操作无效
                mLockStatusImg.setImageResource(R.drawable.locked);
            else {
                if (lockStatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED)
                    mLockStatusImg.setImageResource(R.drawable.locked);
                else
                    mLockStatusImg.setImageResource(R.drawable.unlocked);
            }
        }
    }

    //update image for trackR Button
    //should be called after the mTrack connection has been setup
    private void updateDevicePicture() {
        // When no file name is stored, no bitmap is loaded and the current track image stays.
        final String picFileName = mPrefsManager.getPicFileName(mBluetoothDeviceAddress);
        Bitmap picBitmap = null;

        if (picFileName != null) {
            picBitmap = CsstSHImageData.shareInstance().getIconBitmap(picFileName);
            // A stored name that getIconBitmap cannot resolve falls back to the default drawable
            // of the track's type.
            if (picBitmap == null) {
                //if defaultPic does not exist in the sandbox, load it from resource
                Resources res = getResources();
                picBitmap = BitmapFactory.decodeResource(res, mTrack.getDefaultTrackDrawID());
            }
        }

        if (picBitmap != null)
            mTrackImage.setImageBitmap(picBitmap);

        if (mTrack.getTrackType() != 20)
            mTrackBgImage.setImageResource(R.drawable.track_bg_other);
        else
            mTrackBgImage.setImageResource(R.drawable.track_bg_other);
    }

    /**
     * The battery level is drawn in the options menu. Invalidating the menu makes
     * onPrepareOptionsMenu run again and choose a new icon.
     */
    private void updateBatteryIcon() {
        //由于batterylevel会发生改变，需要更新UI
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track_r, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sorts the service's battery level into four icons at cut points 75, 50 and 25. For
        // example, 60 gives battery_3 when connected and battery_dis_3 when not. With no service
        // bound the level stays 0, which gives the lowest icon of the set.
        int iconID = R.drawable.battery_4;
        int batteryLevel = 0;

        if (mBluetoothLeService != null)
            batteryLevel = mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress);

        // The connection state picks between the normal and the dis icon sets; the level
        // thresholds are the same for both.
        boolean isConnected = isGattConnected();

        if (isConnected) {
            if (batteryLevel >= 75) {
                iconID = R.drawable.battery_4;
            } else if (batteryLevel >= 50) {
                iconID = R.drawable.battery_3;
            } else if (batteryLevel >= 25) {
                iconID = R.drawable.battery_2;
            } else {
                iconID = R.drawable.battery_1;
            }
        }
        else {
            if (batteryLevel >= 75) {
                iconID = R.drawable.battery_dis_4;
            } else if (batteryLevel >= 50) {
                iconID = R.drawable.battery_dis_3;
            } else if (batteryLevel >= 25) {
                iconID = R.drawable.battery_dis_2;
            } else {
                iconID = R.drawable.battery_dis_1;
            }
        }

        // Assumes the battery item is the first entry inflated from R.menu.track_r.
        MenuItem item = menu.getItem(0);
        item.setIcon(iconID);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Relabels and retags the first-page buttons from the service's connection, lock and disable
     * state and the stored lost flag, and sets the second page's turn-off label from the stored
     * closed flag. The tags set here decide what onSeg1ButtonClick does on the next tap.
     */
    private void updateLockButtonStatus() {
        if (mBluetoothLeService == null)
            return;

        TrackR.eLockStatus lockstatus = mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress);

        // getItem returns the adapter's cached instances, which instantiateItem keeps in step with
        // the pages the pager shows. These are therefore the fragments on screen, not new ones.
        LockFirstFragment seg1 = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
        LockSecondFragment seg2 = (LockSecondFragment) mSectionsPagerAdapter.getItem(1);

        // The first page's buttons are null until its view exists. The page calls
        // onSeg1FragementInited once they are ready, which comes back here.
        if ((seg1.mLockButton1 == null) || (seg1.mLockButton2 == null))
            return;

        //test status of bluetooth connection (6: connected)
        if (mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress) == TRACK_STATUS_CONNECTED) {
            // A disabled lock always offers Unlock, even when the service reports it as unlocked.
            if (mBluetoothLeService.isLockDisable(mBluetoothDeviceAddress)) {
                //传统锁开关操作无效
                seg1.mLockButton1.setText(R.string.Unlock_button);
                seg1.mLockButton1.setTag(BT_ACT_UNLOCK);
            } else {
                if (lockstatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED) {
                    seg1.mLockButton1.setText(R.string.Unlock_button);
                    seg1.mLockButton1.setTag(BT_ACT_UNLOCK);
                } else {
                    seg1.mLockButton1.setText(R.string.Lock_button);
                    seg1.mLockButton1.setTag(BT_ACT_LOCK);
                }
            }

            seg1.mLockButton2.setText(R.string.Ring_button);     //TrackR_Ring
            seg1.mLockButton2.setTag(BT_RING_ILOCKER);
        } else {
            //显示定位按钮第一个,挂失/取消挂失
            seg1.mLockButton1.setText(R.string.Locate_button);
            // When the track is not connected, the first button becomes Locate and the second
            // switches between declaring and revoking lost.
            seg1.mLockButton1.setTag(BT_LOCATE_ILOCK);

            // The label follows the stored lost flag. Both tags lead to the same confirmation in
            // onSeg1ButtonClick, and that dialog reads the flag again.
            if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                seg1.mLockButton2.setText(getString(R.string.revoke_statement));
                seg1.mLockButton2.setTag(BT_DECLARE_LOST_TAG);
            } else {
                seg1.mLockButton2.setText(getString(R.string.declare_lost));
                seg1.mLockButton2.setTag(BT_REVOKE_DECLARE_LOST_TAG);
            }
        }

        // The second page's button offers turning the lock on while the stored closed flag is set,
        // and turning it off otherwise.
        if (mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
            seg2.updateTurnoffButton(getString(R.string.turn_on_itrack));
        } else {
            seg2.updateTurnoffButton(getString(R.string.turn_off_lock));
        }
    }

    /**
     * Maps the service's track status to the overlay, the status text and colour, and the hint
     * line below it.
     */
    private void updateConnStatus() {
        // 3 is used when no service is bound. It matches none of the values handled below, so the
        // disconnected branch is shown.
        int iTrackStatus = 3;

        if (mBluetoothLeService != null)
            iTrackStatus = mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress);

        if (iTrackStatus == 1)
        {
            //用户手动关闭, 显示隐藏覆盖层
            mOverlay.setVisibility(View.VISIBLE);
            mOverlayText.setVisibility(View.VISIBLE);
        }
        else {
            //其它状态(含阻止)都取消覆盖层
            mTrackImage.setText("");
            mOverlay.setVisibility(View.GONE);
            mOverlayText.setVisibility(View.GONE);
        }

        String positionHintInfo = "";       //上一次丢失的位置或者被关闭的时间

        // The code reads -1 from PrefsManager as no recorded time, and each branch that shows a
        // time checks for it.
        long lastLostTime = -1;

        if (iTrackStatus == 2) {
            //用户已挂失该Track
            mTrackStatusView.setText(getString(R.string.declare_lost));
            mTrackStatusView.setTextColor(Color.RED);

            // A find by another user is shown only when both its time and its location are stored.
            // Otherwise the hint falls back to the user's own last lost time.
            long timeStamp = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
            Location otherLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);

            //被其它用户找到后，显示一些锁丢失的提示信息
            if(timeStamp != -1 && otherLocation != null){
                // The found-by-others format takes the converted time, and the position hint is
                // appended after it.
                positionHintInfo = getString(R.string.found_by_others_at_format,
                                            Utils.convertTimeStampToLiteral(timeStamp));
                positionHintInfo += getString(R.string.other_found_position_hint);

                mTrackHintInfoView.setText(positionHintInfo);
                mTrackHintInfoView.setTextColor(Color.YELLOW);
            }else {
                lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
                if (lastLostTime != -1) {
                    positionHintInfo = getString(R.string.lost_at, Utils.convertTimeStampToLiteral(lastLostTime));
                    mTrackHintInfoView.setText(positionHintInfo);
                    mTrackHintInfoView.setTextColor(Color.WHITE);
                } else {
                    //没有丢失时间，不显示提示信息
                    mTrackHintInfoView.setText("");
                }
            }
        } else if (iTrackStatus == 1) {
            // Text drawn over the track picture while the track is closed. The other statuses
            // clear it at the top of this method.
            mTrackImage.setText(getResources().getString(R.string.Hold_key_wakeup_lock));
            mTrackImage.setTextSize(32);

            mTrackStatusView.setText(getString(R.string.closed));
            mTrackStatusView.setTextColor(Color.RED);

            // For a closed track, the stored last lost time is shown through the turn-off format.
            lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
            if (lastLostTime != -1) {
                String timeStamp = Utils.convertTimeStampToLiteral(lastLostTime);
                positionHintInfo = getString(R.string.turnoff_itrack_at_format, timeStamp);
                mTrackHintInfoView.setText(positionHintInfo);
            }
            else
                mTrackHintInfoView.setText("");

            mTrackHintInfoView.setTextColor(Color.WHITE);
        } else if (iTrackStatus == 4) {
            mTrackStatusView.setText(getString(R.string.connecting));
            mTrackStatusView.setTextColor(Color.GREEN);
            mTrackHintInfoView.setText("");
        } else if (iTrackStatus == 9) {
            mTrackStatusView.setText(getString(R.string.pwderror));
            mTrackStatusView.setTextColor(Color.RED);
            mTrackHintInfoView.setText("");
        } else if (iTrackStatus == TRACK_STATUS_CONNECTED) {
            // Stays 0 when no service is bound.
            int rssiLevel = 0;
            if (mBluetoothLeService != null)
                rssiLevel = mBluetoothLeService.getRssiLevel(mBluetoothDeviceAddress);

            if (rssiLevel > MAX_RSSI_LEVEL) {
            }

                mTrackStatusView.setText(getString(R.string.connected));
                mTrackStatusView.setTextColor(Color.GREEN);
                mTrackHintInfoView.setText("");
                mTrackHintInfoView.setTextColor(Color.WHITE);
        } else {
                // Any status not handled above, including the unbound default of 3, is shown as
                // disconnected, with the last lost time when one is stored.
                mTrackStatusView.setText(getString(R.string.disconnected));
                mTrackStatusView.setTextColor(Color.RED);
                lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
                if (lastLostTime != -1) {
                    String timeStamp = Utils.convertTimeStampToLiteral(lastLostTime);
                    positionHintInfo = getString(R.string.lost_at, timeStamp);
                    mTrackHintInfoView.setText(positionHintInfo);
                } else {
                    mTrackHintInfoView.setText("");
                }

                mTrackHintInfoView.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onSeg1FragementInited() {
        // Fills in the first page's buttons once they exist, even if a status update ran earlier
        // while they were still null.
        updateLockButtonStatus();
    }

    private void startReadRSSI(boolean start) {
        if (mBluetoothLeService != null) {
            // Turns the service's repeating RSSI read on or off for this device. A failed request
            // is only logged, and the caller carries on.
            if (!mBluetoothLeService.startReadRssiRepeat(start, mBluetoothDeviceAddress)) {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer failed:" + start);
            } else {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer:" + start);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an address no device can be targeted, so the activity finishes before inflating
        // any layout.
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_lock_main);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.lock_view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Must be set before updateTrackStateUi, which first runs from onResume.
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());

        // Clicks on these four views are handled in onClick.
        findViewById(R.id.lock_overlay).setOnClickListener(this);
        findViewById(R.id.lock_alarmStatus).setOnClickListener(this);
        findViewById(R.id.lock_helpButton).setOnClickListener(this);
        findViewById(R.id.device_pciture).setOnClickListener(this);

        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);

        mLockStatusImg = (CustomImageButton) findViewById(R.id.lock_r_photo);
        mTrackBgImage = (ImageView) findViewById(R.id.lock_bg_img);
        mTrackImage = (CustomImageButton) findViewById(R.id.device_pciture);

        mTrackStatusView = (TextView) findViewById(R.id.lock_distanceText);
        mTrackHintInfoView = (TextView) findViewById(R.id.lock_textDetailInfo);
        mOverlayText = (TextView) findViewById(R.id.lock_overlayText);
        mOverlay = (CustomImageButton) findViewById(R.id.lock_overlay);
        mAlarmStatus = (TextView) findViewById(R.id.lock_alarmStatus);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // The service arrives later through mServiceConnection. Until then mBluetoothLeService is
        // null and the UI uses defaults.
        mServiceBound = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Must be set before onResume, because updateTrackStateUi unboxes this Boolean.
        isRotating = false;

        Context pAppContext = TrackRApplication.getAppContext();
        if(pAppContext != null)
            mKeepAliveInst = new KeepAliveWithSrv(pAppContext);

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress  + ":onCreate complete");
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding is wrapped so that an exception from unbindService is only printed and does
        // not break teardown.
        if (mServiceBound){
            try{
                unbindService(mServiceConnection);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress  + ":onDestroy complete");
        return;
    }

    //绑定BluetoothLeService
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to BluetoothLeService.LocalBinder gives direct access to the service object
            // in this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // Changes the tag for all later log lines of this activity.
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);

            // If the bind completes while the screen is not in front, nothing is started here; the
            // next onResume refreshes the UI and posts MSG_DELAY_INIT.
            if(!mActiveInForground)
                return;

            //only when mTrack was connected, then start watch RSSI
            if(mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                startReadRSSI(true);
                mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
            }

            // Redraws the screen from real service state instead of the defaults used before the
            // bind.
            updateTrackStateUi();

            //no connect needed when password is correct, or the track is connecting or connected
            boolean needKeepActiveDevice = (
                    (mBluetoothLeService.isPasswordCorrect(mBluetoothDeviceAddress)) ||
                    mBluetoothLeService.isTrackConnecting(mBluetoothDeviceAddress) ||
                    mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)
            );

            //密码未校验通过且处于未连接状态，则需要发送连接命令
            if(!needKeepActiveDevice)
                mBluetoothLeService.startForceConnDevice(mBluetoothDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that the null checks elsewhere see the service is gone until a new bind.
            mBluetoothLeService = null;
        }
    };

    /**
     * Created on the main thread and bound to its looper. onPause removes all pending messages, so
     * none of these timers fires while the screen is paused.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET_RING_STATE:
                    //UI 状态复位
                    LockFirstFragment seg0 = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
                    Button ringBtn = null;
                    if (seg0 != null)
                        ringBtn = seg0.mLockButton2;

                    // With a null button, only the ring state entry is reset.
                    showTrackRingStop(ringBtn);

                    break;

                case MSG_DELAY_INIT:
                    //保证绑定成功和广播成功注册
                    if (mBluetoothLeService != null){
                        if(mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
                            startReadRSSI(true);
                    }
                    break;

                case MSG_STOP_TRACK_SCAN: {
                    // Ends the manual scan when the delay set in startRotate runs out.
                    stopRotate();
                }break;

                default:
                    break;
            }
        }
    };

    // Handles the events broadcast by the Service for this device.
    private boolean mRegisterBluetoothSrv = false;
    /**
     * Registered in onResume and unregistered in onPause, so events sent while paused are not seen
     * here. The next onResume redraws the UI from the service instead.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Logout and update notices are app-wide and carry no device address, so they are
            // handled before the address check.
            if ("ACTION_NEED_LOGOUT_WITH_OLD".equals(action)) {
                //Show a confirm dialog, and then restart app
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive logout message, now quit.");
                showQuitLogoffDlg();
                return;
            }
            else if("ACTION_NEED_UPDATE_APP".equals(action)){
                //the app is old, need update it
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive update app message, now hint.");
                showUpdateVerDlg();
                return;
            }

            String macAddress = intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS");
            // Events for another device, or with no address, are logged and dropped.
            if ((macAddress == null) || (!macAddress.equals(mBluetoothDeviceAddress))) {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive an unknown message from bluetooth server:" + action);
                return;
            }

            if ("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ".equals(action)) {
                // The level is only logged here; onPrepareOptionsMenu reads it again from the
                // service when the menu is redrawn.
                int batteryLevel = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0);
                TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":receive battery response:" + batteryLevel);

                updateBatteryIcon();
            }
            else if ("com.mivevex.bluetooth.le.ACTION_RSSI_READ".equals(action)) {
                // An RSSI read only refreshes the status and hint texts.
                updateConnStatus();
            }
            else if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(action)) {
                // 0 is used when the extra is missing; 0 is not one of the statuses acted on
                // below.
                int iData = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0);

                //界面处于激活状态下，已连接(6)或正在连接(4)时停止扫描
                if(mActiveInForground) {
                    if ((iData == TRACK_STATUS_CONNECTED)
                            || (iData == 4)) {
                        stopRotate();

                        // RSSI polling starts only once connected. Both connected and connecting
                        // stop the scan animation.
                        if(iData == TRACK_STATUS_CONNECTED)
                            startReadRSSI(true);
                    }
                }

                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + "receive conn changed:" + iData);

                //if mTrack has been removed, just close the activity;
                if (iData == 8) {
                    // Finishing skips the UI refresh, since the screen is closing.
                    finish();
                } else {
                    updateTrackStateUi();
                }
            }
            else if ("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE".equals(action)) {
                //start ring
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write ring command to iTrack done, show mTrack ringing.");
                LockFirstFragment seg0 = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
                Button ringBtn = null;
                if (seg0 != null)
                    ringBtn = seg0.mLockButton2;

                // Marks the device as ringing, so the next tap on the ring button sends a stop
                // instead of a start.
                showTrackRinging(ringBtn);
                //防止iTrack 不会回复停止铃声完成事件，需要定时复位状态，所以要打开延迟复位处理
                mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE, TIME_RINGING_STATE_KEEP);
            }
            else if ("ACTION_LOCK_CAUSE_ACK_CHG".equals(action)){
                // -1 is used when the extra is missing. It matches none of the four result codes,
                // so such an event does nothing.
                int lockResultCauseID = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);

                //0:成功, 1:失败, 33:电量低, 35:开锁超时
                if(lockResultCauseID == BluetoothLeService.ACK_OK
                        || BluetoothLeService.ACK_FAIL == lockResultCauseID){

                    //传统锁状态接收到开锁提示
                    if (mBluetoothLeService != null) {
                        // On a disabled lock, a successful result only shows a toast; the picture
                        // and buttons keep their fixed disabled look.
                        if (mBluetoothLeService.isLockDisable(mBluetoothDeviceAddress)
                                && (lockResultCauseID == BluetoothLeService.ACK_OK)) {
                            //传统锁开关操作无效
                            Utils.toastShow(LockMainActivity.this, R.string.unlock_success_hint);
                        }else {
                            // Any other OK or FAIL result redraws the lock picture and buttons
                            // from the service's current status.
                            updateLockStatusPicture();
                            updateLockButtonStatus();
                        }
                    }
                }else if(BluetoothLeService.ACK_LOW_BATTERY == lockResultCauseID){
                    // Low battery and unlock timeout each get their own dialog with a single OK
                    // button.
                    AlertDialog.Builder alertBuild = new AlertDialog.Builder(LockMainActivity.this);
                    alertBuild.setTitle(R.string.action_fail_low_battery_title);
                    alertBuild.setMessage(R.string.action_fail_low_battery);
                    alertBuild.setNegativeButton(R.string.ok, null);
                    alertBuild.show();
                }else if(BluetoothLeService.ACK_UNLOCK_TIMEOUT == lockResultCauseID){
                    AlertDialog.Builder alertBuild = new AlertDialog.Builder(LockMainActivity.this);
                    alertBuild.setTitle(R.string.UNLOCK_TIMEOUT_TITLE);
                    alertBuild.setMessage(R.string.UNLOCK_TIMEOUT_DESC);
                    alertBuild.setNegativeButton(R.string.ok, null);
                    alertBuild.show();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // When the track no longer exists, updateTrackStateUi has already finished the activity,
        // so no receiver or timer is set up.
        if (!updateTrackStateUi())
            return;

        // The flag keeps the receiver from being registered twice and lets onPause unregister only
        // what was registered.
        if (!mRegisterBluetoothSrv) {
            // From API 33 on, a receiver registered at runtime must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
            }
            mRegisterBluetoothSrv = true;
        }

        // One second later, MSG_DELAY_INIT starts RSSI polling if the track is connected by then.
        mHandler.sendEmptyMessageDelayed(MSG_DELAY_INIT, 1000);

        // From here on, onServiceConnected and connection broadcasts start polling and stop the
        // scan animation.
        mActiveInForground = true;

        configureAlarmStatus();

        //当界面绑定好以后，复位保活状态
        mKeepAliveInst.checkKeepAliveWithSrv();
        return;
    }

    /**
     * 更新Track UI属性，返回false时，对应的Track信息不对，界面必须销毁
     * @return false: 界面无效，需要关闭
     */
    private boolean updateTrackStateUi(){
        // Reloading the track on every refresh also catches a track deleted elsewhere, such as on
        // the edit screen.
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);

        if (mTrack != null) {
            // Each update below reads mBluetoothLeService when it is bound and keeps its defaults
            // when it is not.
            setTitle(mTrack.getTrackName());
            updateLockStatusPicture();
            updateDevicePicture();
            updateBatteryIcon();
            updateLockButtonStatus();
            updateConnStatus();

            // A running scan overrides the status text that updateConnStatus has just written.
            if(isRotating){
                //如果处于扫描状态，则需要更新下扫描状态
                mTrackStatusView.setText(R.string.itrack_is_scaning);
                mTrackHintInfoView.setText("");
            }

            return true;
        } else {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ": Detected track is not exist, now finish activity");
            finish();
            return false;
        }
    }

    // Filter for the service broadcasts handled by mGattUpdateReceiver.
    private static IntentFilter makeBroadcastReceiverIntentFilter() {
        // Lists the actions mGattUpdateReceiver reacts to: service events plus the app-wide
        // logout, update and lock result notices.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ");
        intentFilter.addAction("ACTION_NEED_LOGOUT_WITH_OLD");
        intentFilter.addAction("ACTION_NEED_UPDATE_APP");
        intentFilter.addAction("ACTION_LOCK_CAUSE_ACK_CHG");

        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every pending message cancels the ring reset, delayed init and scan stop timers
        // together. stopRotate below clears the scan flag itself.
        mHandler.removeCallbacksAndMessages(null);

        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }

        // Polling stops whenever the screen leaves the foreground; onResume starts it again
        // through MSG_DELAY_INIT.
        startReadRSSI(false);
        mActiveInForground = false;

        // Ends the animation and the service's paired scan if a manual scan is running.
        stopRotate();
    }

    @Override
    public void onClick(View view) {
        // A tap on the overlay toggles a manual scan.
        switch (view.getId()) {
            case R.id.lock_overlay:
            case R.id.distanceLevel:
                //手动重新扫描iTrack
                if(isRotating)
                    stopRotate();
                else
                    startRotate();

                break;

            case R.id.lock_alarmStatus:
                showAlarmTip();
                break;

            case R.id.lock_helpButton:
                showAlarmTip();
                break;

            case R.id.device_pciture: {
                //click the TrackR icon
                Intent intent = new Intent(this, LockerEditAcitvity.class);
                intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
                // Request code 1 is checked in onActivityResult, which redraws the picture the
                // edit screen may have changed.
                startActivityForResult(intent, 1);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, including cancel, redraws the picture.
        if (requestCode == 1) {
            //click the mTrack image button, and then return
            updateDevicePicture();
            return;
        }
    }

    private void toggleRing(View v) {
        boolean stopRing = false;
        if (mBluetoothLeService == null) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "service not connected...");
            return;
        }

        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "track not connected...");
            Utils.toastShow(this, R.string.TrackR_Err_Beep_Not_In_Connected);
            return;
        }

        // The stored ring state decides the action. True sends a stop, while false or a missing
        // entry sends a start.
        Boolean pBeepState = mRingStateMap.get(mBluetoothDeviceAddress);
        if (pBeepState == null)
            stopRing = false;
        else
            stopRing = pBeepState;

        if (stopRing) {
            if (sendSilentRingCommand())
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
            else
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");

            // Cancels the pending reset, since the button is set to idle right away instead of
            // waiting for a reply from the device.
            mHandler.removeMessages(MSG_RESET_RING_STATE);

            //丢弃对应的铃声指令的反馈，直接改为停止铃声状态
            TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");
            showTrackRingStop(v);
        } else {
            // Starting only sends the command. The button shows ringing later, when the write-done
            // broadcast arrives.
            if (makeTrackRRing())
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it success.");
            else
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it failed.");
        }
    }

    //判断track ringing
    private void turnOffRing() {
        // Called from onStop so a device left ringing is silenced when the screen goes away.
        // Unlike toggleRing, it never starts a ring and shows no toast.
        boolean stopRing = false;
        if (mBluetoothLeService == null) {
            return;
        }

        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            //如果没有连接上，按钮无效
            return;
        }

        Boolean pBeepState = mRingStateMap.get(mBluetoothDeviceAddress);
        if (pBeepState == null)
            stopRing = false;
        else
            stopRing = pBeepState;

        if (stopRing) {
            if (sendSilentRingCommand())
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
            else
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");

            mHandler.removeMessages(MSG_RESET_RING_STATE);

            //丢弃对应的铃声指令的反馈，直接改为停止铃声状态
            TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");
            LockFirstFragment seg0 = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
            Button ringBtn = null;
            if (seg0 != null)
                ringBtn = seg0.mLockButton2;
            showTrackRingStop(ringBtn);
        }
    }

    private void startRotate() {
        // A manual scan only runs for a track that is neither connected nor connecting; both of
        // those cases return before any animation starts.
        if(mBluetoothLeService == null)
            return;

        if(mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)
                || mBluetoothLeService.isTrackConnecting(mBluetoothDeviceAddress)){
            return;
        }

        isRotating = true;

        // Spins the track image around its centre, one turn every 12 s, and repeats until
        // stopRotate replaces the animation.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setFillAfter(true);
        anim.setDuration(1000 * 12);
        mTrackImage.startAnimation(anim);

        //触发一次扫描指令
        mBluetoothLeService.sendRescanMessage(BluetoothLeService.EUserRescanEvent.EScan_User_Manual, 1000);

        //更新界面提示
        updateTrackStateUi();

        //25秒后关闭扫描
        mHandler.removeMessages(MSG_STOP_TRACK_SCAN);
        // 25 000 ms, the 20 000 of TIMER_PERIOD_IN_MS plus 5 000. The removeMessages just before
        // keeps a repeated start from leaving two timers.
        mHandler.sendEmptyMessageDelayed(MSG_STOP_TRACK_SCAN, TIMER_PERIOD_IN_MS + 5 * 1000);
    }

    private void stopRotate() {
        // The guard makes repeated calls from onPause, the timer and connection events harmless.
        if(!isRotating)
            return;

        isRotating = false;
        mHandler.removeMessages(MSG_STOP_TRACK_SCAN);

        // RotateAnimation does not change the view's rotation property, so this reads the rotation
        // the view itself holds, not the animated angle.
        float rotationValue = mTrackImage.getRotation();
        RotateAnimation anim = new RotateAnimation(rotationValue, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        mTrackImage.startAnimation(anim);

        //主动关闭扫描
        mBluetoothLeService.stopPairedTrackScan();

        //更新界面提示
        updateTrackStateUi();
    }

    // show the ringing state on the ring button
    private void showTrackRinging(View ringButton) {
        // The map is updated even without a button, so toggleRing and turnOffRing still see the
        // right state.
        mRingStateMap.put(mBluetoothDeviceAddress, true);
        if (ringButton != null) {
            ((Button) ringButton).setText(R.string.ringstop);
        }
    }

    private void showTrackRingStop(View ringButton) {
        // Also used by the reset timer, so the button returns to Ring even when the device never
        // confirms the stop.
        mRingStateMap.put(mBluetoothDeviceAddress, false);
        if (ringButton != null) {
            ((Button) ringButton).setText(R.string.Ring_button);
        }
    }

    /**
     * The boolean passed to ringTrackR selects stop (false) or start (true). Both helpers return
     * false when no service is bound.
     */
    private boolean sendSilentRingCommand() {
        if (mBluetoothLeService != null)
            return mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
        else
            return false;
    }

    private boolean makeTrackRRing() {
        if (mBluetoothLeService != null)
            return mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, true);
        else
            return false;
    }


    /**
     * Returns false while no service is bound.
     */
    private boolean isGattConnected() {
        boolean isGattConnected = false;
        if (mBluetoothLeService != null)
            isGattConnected = mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
        return isGattConnected;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Clears the service's take-picture mode for this device. On the first start the service
        // is not bound yet, so nothing is sent then.
        if (mBluetoothLeService != null)
            mBluetoothLeService.setTakePictureMode(mBluetoothDeviceAddress, false);
        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress  + ":onStart complete");
    }

    @Override
    protected void onStop() {
        // Stops polling and silences a ringing device before the screen stops.
        startReadRSSI(false);
        turnOffRing();
        super.onStop();
        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":onStop complete");
    }

    private void configureAlarmStatus() {
        // The alert counts as on only when all three hold: outside the sleep period, phone alert
        // enabled, and not in the safe area.
        isOutsideSleepAlarmPeriod = !mPrefsManager.isCurrentInSleepTime();
        isTrackrAlarmOn = mPrefsManager.getPhoneAlertCfg(mBluetoothDeviceAddress);
        isSafeWifiOff = !mPrefsManager.isCurrentInSafeArea();

        if (isOutsideSleepAlarmPeriod && isTrackrAlarmOn && isSafeWifiOff) {
            mAlarmStatus.setText(getString(R.string.disconn_alert) + getString(R.string.on));
            mAlarmStatus.setTextColor(Color.WHITE);
        } else {
            mAlarmStatus.setText(getString(R.string.disconn_alert) + getString(R.string.off));
            mAlarmStatus.setTextColor(Color.WHITE);
        }
    }

    private void showAlarmTip() {
        String title;
        String message;
        // In the off case, each condition that fails adds one line, so every reason is listed. For
        // example, in sleep time with the phone alert on and outside the safe area, only the sleep
        // line is added.
        if (isOutsideSleepAlarmPeriod && isSafeWifiOff && isTrackrAlarmOn) {
            title = getString(R.string.disconn_alert_title) + getString(R.string.on);
            message = getString(R.string.disconn_alert_tip) + getString(R.string.on);
        } else {
            title = getString(R.string.disconn_alert_title) + getString(R.string.off);

            message = getString(R.string.disconn_alert_tip) + getString(R.string.off) + ":\n";

            if (!isSafeWifiOff)
                message += "\n" + "  + " + getString(R.string.disconn_alert_wifi);

            if (!isTrackrAlarmOn)
                message += "\n" + "  + " + getString(R.string.disconn_alert_trackr);

            if (!isOutsideSleepAlarmPeriod)
                message += "\n" + "  + " + getString(R.string.disconn_alert_sleep);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    //由于登录信息不对，需要重新登录
    private void showQuitLogoffDlg() {
        //需要首先弹出提示框，通知用户，用户知道后，点击重新登录，之后中断后续流程
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        alertBuild.setTitle(getString(R.string.notice));
        alertBuild.setMessage(getString(R.string.warm_prompt_repeat_logoff));
        alertBuild.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //清除当前有效用户
                mPrefsManager.logoutUser();
                // Logs the user out, clears the save-password choice and broadcasts the logout so
                // other parts of the app can react.
                mPrefsManager.setSavePasswordChecked(false);
                sendBroadcast(new Intent("com.mivevex.app.ACTION_USER_LOGOUT"));

                //用户已无有效登录信息，则要求去登录
                if (!mPrefsManager.validUserLog()) {
                    // The login screen opens only when no valid login is left; otherwise this
                    // screen stays and the event is logged.
                    Intent intent = new Intent(LockMainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    TrackLog.v(LOG_TAG, "User logout during another phone login");
                }
            }
        });

        alertBuild.show();
    }

    //弹对话框，提示用户app版本过旧了
    private void showUpdateVerDlg() {
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        alertBuild.setTitle(R.string.login_fail);

        alertBuild.setMessage(getString(R.string.version_to_low));
        alertBuild.setNegativeButton(R.string.ok, null);
        alertBuild.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. The bound service and the
        // receiver stay as they are, and the new address is used from the next refresh on.
        setIntent(intent);
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }
    }

    /**
     * Builds a confirmation dialog for one of three view ids and runs the action only when the
     * user confirms. Any other id returns without showing a dialog.
     */
    private void confireNotice(final int viewId) {
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        String msg = "";
        String title = "";
        Resources r = getResources();

        switch (viewId) {
            case R.id.declared_lost: {
                // Title and text follow the stored lost flag as read now; the confirm handler
                // reads the flag again when the button is tapped.
                if (!mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                    //update the title of this button with 挂失状态
                    title = r.getString(R.string.declare_lost);
                    msg = r.getString(R.string.notice_declare_loser_tip_1) + mTrack.getTrackName()
                            + r.getString(R.string.notice_declare_loser_tip_2);
                } else {
                    title = r.getString(R.string.revoke_statement);
                    msg = r.getString(R.string.notice_revoke_declare_loser_tip_1) + mTrack.getTrackName()
                            + r.getString(R.string.notice_revoke_declare_loser_tip_2);
                }
            }
            break;

            case R.id.unbindTrackR: {
                title = r.getString(R.string.unbind_track_r);
                msg = r.getString(R.string.notice_delete_loser_tip_1) + mTrack.getTrackName()
                        + r.getString(R.string.notice_delete_loser_tip_2);
            }
            break;

            case R.id.turnOffTrackR: {
                if (mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
                    title = r.getString(R.string.turn_on_itrack);
                    msg = r.getString(R.string.close_turnon_tip1) + mTrack.getTrackName() + r.getString(R.string.close_turnon_tip2);
                    TrackLog.i(LOG_TAG, "isClosedTrack...");
                } else {
                    msg = r.getString(R.string.notice_close_loser_tip);
                    title = r.getString(R.string.turn_off_track_r);
                }
            }
            break;

            default:
                return;
        }

        alertBuild.setTitle(title);
        alertBuild.setMessage(msg);

        alertBuild.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (viewId) {
                    case R.id.declared_lost: {
                        // Revoking is allowed while connected. Declaring lost is refused with a
                        // toast while connected.
                        if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                            TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start revoke declare lost.");
                            mBluetoothLeService.startDeclareLost(false, mBluetoothDeviceAddress, LockMainActivity.this);
                        } else {
                            //已连接时不能进行挂失操作
                            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                                Utils.toastShow(LockMainActivity.this, getString(R.string.connect_not_allowed_declare_lost));
                                return;
                            }

                            TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start declare lost.");
                            mBluetoothLeService.startDeclareLost(true, mBluetoothDeviceAddress, LockMainActivity.this);
                        }
                    }
                    break;

                    case R.id.unbindTrackR: {
                        // A successful unbind closes this screen. A failed one only shows a toast.
                        if (mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress)) {
                            Utils.toastShow(LockMainActivity.this, getString(R.string.unbind_successfully));
                            LockMainActivity.this.finish();
                        } else
                            Utils.toastShow(LockMainActivity.this, getString(R.string.unbind_failed));
                    }
                    break;

                    case R.id.turnOffTrackR: {
                        // Confirming on a track that is already closed sends no command from here.
                        if (!mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
                            TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start turn off the iTrack.");

                            if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                                //未连接时，需要告诉用户不能操作
                                Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_close));
                                return;
                            }

                            mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        });

        alertBuild.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertBuild.show();
    }

    @Override
    public void onSeg1ButtonClick(Button btn) {
        // Tags that are not strings are ignored.
        if(btn.getTag() instanceof String) {
            String tag = (String) btn.getTag();
            if (tag.equals(BT_ACT_LOCK)) {
                //校验连接状态
                if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
                    return;
                }

                mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED);
            } else if (tag.equals(BT_ACT_UNLOCK)) {
                if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
                    return;
                }

                mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED);
            } else if (tag.equals(BT_LOCATE_ILOCK)) {
                // Locate opens the location view when the track is connected or a last lost
                // location is stored. A disconnected track with no stored location gets a toast
                // instead.
                Location location = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)
                    && location == null){
                    Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
                }else {
                    LocUtils.viewLocation(LockMainActivity.this, mBluetoothDeviceAddress);
                }
            } else if (tag.equals(BT_DECLARE_LOST_TAG)) {
                //判断连接状态，如果处于连接状态，则必须弹得提示框，告诉用户，不能挂失处于连接状态的iTrack
                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, getString(R.string.can_not_connected_declare_itrack));
                    return;
                }

                confireNotice(R.id.declared_lost);
            } else if (tag.equals(BT_REVOKE_DECLARE_LOST_TAG)) {
                //判断连接状态，如果处于连接状态，则必须弹得提示框，告诉用户，不能挂失处于连接状态的iTrack
                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, getString(R.string.can_not_connected_declare_itrack));
                    return;
                }

                confireNotice(R.id.declared_lost);
            } else if (tag.equals(BT_RING_ILOCKER)) {
                if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
                    return;
                }

                // Passes the tapped button so toggleRing can relabel it when it sends a stop.
                toggleRing(btn);
            }
        }
    }

    @Override
    public void onSeg2Button1Click(View btn) {
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
            return;
        }

        Intent intent = new Intent(this, ChangeMosPasswordActivity.class);
        intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivity(intent);
    }

    @Override
    public void onSeg2Button0Click(View btn) {
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
            return;
        }

        Intent intent = new Intent(this, LockModifyPwdActivity.class);
        intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivity(intent);
    }

    @Override
    public void onSeg2Button2Click(View btn) {
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        //已连接且未关闭的设备，如不支持关闭则提示用户
        if(!mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
            // Only a connected device that is not closed is checked for turn-off support. In every
            // other case the request goes straight to the confirmation dialog.
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                if (!mBluetoothLeService.canTurnoff(mBluetoothDeviceAddress)) {
                    AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
                    alertBuild.setTitle(R.string.device_not_support_turnoff_title);
                    alertBuild.setMessage(R.string.device_not_support_turnoff);
                    alertBuild.setNegativeButton(R.string.ok, null);
                    alertBuild.show();
                    return;
                }
            }
        }

        //需要根据按钮的状态，弹框显示文字
        confireNotice(R.id.turnOffTrackR);
    }

    @Override
    public void onSeg2Button3Click(View btn) {
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        confireNotice(R.id.unbindTrackR);
    }

    @Override
    public boolean getPhoneAlertStatus() {
        return mPrefsManager.getPhoneAlertCfg(mBluetoothDeviceAddress);
    }

    @Override
    public boolean getLockAlertStatus() {
        // Stored as an int, where 1 means enabled.
        return mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) == 1;
    }

    @Override
    public int getAutoLockStatus() {
        return mPrefsManager.getDeviceAutoLockCfg(mBluetoothDeviceAddress);
    }

    @Override
    public boolean onPhoneAlertSwitch(boolean bAlertOn) {
        if (bAlertOn) {
            Utils.toastShowLong(this, getString(R.string.phone_alart_tip));
        }

        //本地保存后，需要更新手机是否提醒的状态
        mPrefsManager.savePhoneAlert(mBluetoothDeviceAddress, bAlertOn);
        // Refreshes the cached alarm flags and the status text right after saving.
        configureAlarmStatus();
        return true;
    }

    @Override
    public boolean onAutoLockSwitch(boolean bAlertOn) {
        //首先判断当前连接状态,连接状态下才能操作
        if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_action));
            return false;
        }

        //启动过程命令
        if (!mBluetoothLeService.startCfgAutoLockMode(mBluetoothDeviceAddress, bAlertOn)) {
            // A false return from the service is reported as unsupported, and the switch change is
            // refused.
            Utils.toastShowLong(this, getString(R.string.NOT_SUPPORT_AUTOLOCK_ACTION));
            return false;
        }

        if (bAlertOn) {
            Utils.toastShowLong(this, getString(R.string.auto_lock_desc));
        }

        return true;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Cached pages, shared between the pager and the activity so updates reach the fragments
         * on screen.
         */
        LockFirstFragment mLockFirstFragment;
        LockSecondFragment mLockSecondFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // fragments are created once and reused
            Fragment fragment = null;
            // Creates each page the first time it is asked for and reuses it afterwards. Any
            // position other than 0 or 1 returns null.
            switch (position) {
                case 0:
                    if (mLockFirstFragment == null)
                        mLockFirstFragment = LockFirstFragment.newInstance();
                    fragment = mLockFirstFragment;
                    break;

                case 1:
                    if (mLockSecondFragment == null)
                        mLockSecondFragment = LockSecondFragment.newInstance();
                    fragment = mLockSecondFragment;

                default:
                    break;
            }

            return fragment;
        }

        // After a restart the FragmentManager hands back the restored fragments without calling
        // getItem, so those are the ones the activity must update.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 is stored as the first page and every other position as the second, which
            // matches the two pages getCount reports.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                mLockFirstFragment = (LockFirstFragment) fragment;
            else
                mLockSecondFragment = (LockSecondFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are shown for the pages.
            return null;
        }
    }
}
