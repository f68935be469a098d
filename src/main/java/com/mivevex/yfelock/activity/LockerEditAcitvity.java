/*
 * Lets the user rename one bound lock and choose a new picture for it, then stores both. onCreate
 * loads the lock record and any saved picture through PrefsManager and CsstSHImageData. Tapping
 * the picture opens the system content picker, and its result is decoded, held in mPickedBitmap
 * and shown. Tapping save writes the name and, when a picture was picked, the image file. The
 * picked bitmap is kept only in memory until save, so leaving without saving discards it.
 */
package com.mivevex.yfelock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mivevex.yfelock.R;
import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;
import com.mivevex.yfelock.util.CsstSHImageData;
import com.mivevex.yfelock.util.TrackLog;
import com.mivevex.yfelock.util.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Screen for editing the name and picture of the lock whose address arrives in the intent extra.
 */
public class LockerEditAcitvity extends AppBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LockerEditAcitvity";
    /**
     * Request code checked in onActivityResult to recognise the picker's result.
     */
    private static final int PICK_PICTURE = 1;

    private String mBluetoothDeviceAddress;
    private PrefsManager mPrefMgr;
    /**
     * Stored record of the lock; save carries its type over unchanged.
     */
    private TrackR mTrack;
    private EditText mNameText;
    private ImageButton mPicture;
    /**
     * Picture chosen on this screen; null means save leaves the picture file reference as it is.
     */
    private Bitmap mPickedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothDeviceAddress = getIntent().getStringExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY);
        setContentView(R.layout.activity_locker_edit);
        mPrefMgr = PrefsManager.singleInstance(this);
        // Loads the stored record; its name fills the text field and its type is reused by save.
        mTrack = mPrefMgr.getTrack(mBluetoothDeviceAddress);

        mNameText = (EditText) findViewById(R.id.lock_name);
        mNameText.setText(mTrack.getTrackName());
        mPicture = (ImageButton) findViewById(R.id.lock_picture);
        String picFileName = mPrefMgr.getPicFileName(mBluetoothDeviceAddress);
        // A lock with no stored file name keeps the layout's default image.
        Bitmap current = picFileName == null ? null : CsstSHImageData.shareInstance().getIconBitmap(picFileName);
        if (current != null)
            mPicture.setImageBitmap(current);

        mPicture.setOnClickListener(this);
        findViewById(R.id.lock_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_picture: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PICTURE);
            }
            break;

            case R.id.lock_save:
                save();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored, so cancelling leaves the current
        // picture.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK)
            return;

        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data that is not a decodable image; the previous
            // choice then stays.
            if (bitmap != null) {
                mPickedBitmap = bitmap;
                mPicture.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "read picture failed: " + e);
        }
    }

    private void save() {
        // Trimmed, so a name of only spaces counts as empty and is refused.
        String name = mNameText.getText().toString().trim();
        if (name.isEmpty()) {
            Utils.toastShow(this, R.string.lock_name_empty);
            return;
        }

        // saveTrack overwrites the name and type stored under this address and keeps the lock in
        // the bound set.
        mPrefMgr.saveTrack(new TrackR(mBluetoothDeviceAddress, name, mTrack.getTrackType()));
        if (mPickedBitmap != null) {
            String picFileName = mPrefMgr.getPicFileName(mBluetoothDeviceAddress);
            // For a first picture the name is derived from the address without colons, so
            // AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF.png; an existing name is reused.
            if (picFileName == null)
                picFileName = mBluetoothDeviceAddress.replace(":", "") + ".png";
            // The file name is recorded only when saveIconBitmap reports success, so a failed
            // write keeps the earlier reference.
            if (CsstSHImageData.shareInstance().saveIconBitmap(picFileName, mPickedBitmap))
                mPrefMgr.setPicFileName(mBluetoothDeviceAddress, picFileName);
        }
        // RESULT_OK tells the caller that the lock record changed.
        setResult(RESULT_OK);
        finish();
    }
}
