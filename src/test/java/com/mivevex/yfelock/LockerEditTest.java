/*
 * Robolectric tests of the lock edit screen. The first follows the lock screen's picture tap into
 * the edit activity, renames the lock, answers its picture pick with a red PNG and saves. It then
 * returns RESULT_OK to the lock screen, which must show the picture and, after a resume, the new
 * title. The second refuses a blank name.
 */
package com.mivevex.yfelock;

import static android.app.Activity.RESULT_OK;
import static com.mivevex.yfelock.activity.LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mivevex.yfelock.activity.LockMainActivity;
import com.mivevex.yfelock.activity.LockerEditAcitvity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class LockerEditTest extends AppTestBase {
    /**
     * setup() runs create through resume and makes the activity visible, so its views and the
     * address extra are ready on return.
     */
    private LockerEditAcitvity startEdit(Intent intent) {
        return Robolectric.buildActivity(LockerEditAcitvity.class, intent).setup().get();
    }

    @Test
    public void pickedPictureAndNewNameShowOnLockScreen() {
        ActivityController<LockMainActivity> main = startLockScreen();
        LockMainActivity lockScreen = main.get();
        lockScreen.findViewById(R.id.device_pciture).performClick();
        Intent intent = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(LockerEditAcitvity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ADDRESS, intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY));

        LockerEditAcitvity edit = startEdit(intent);
        EditText name = edit.findViewById(R.id.lock_name);
        // The field is prefilled from the lock stored for ADDRESS, which the test expects to be
        // named Gate.
        assertEquals("Gate", name.getText().toString());
        name.setText("Shed");
        edit.findViewById(R.id.lock_picture).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // PNG is lossless, so the solid red 8 by 8 picture reads back as exactly Color.RED at the
        // pixel (4, 4) checked below.
        Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(pick, RESULT_OK, new Intent().setData(uri));
        edit.findViewById(R.id.lock_save).performClick();
        assertEquals(RESULT_OK, shadowOf(edit).getResultCode());

        // Separately built activities don't pass results along, so the lock screen gets RESULT_OK
        // by hand with no data; the picture it shows must come from what the edit screen saved.
        shadowOf(lockScreen).receiveResult(intent, RESULT_OK, null);
        ImageButton picture = lockScreen.findViewById(R.id.device_pciture);
        assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(4, 4));
        main.pause().resume();
        assertEquals("Shed", lockScreen.getTitle().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        LockerEditAcitvity edit = startEdit(new Intent(app, LockerEditAcitvity.class).putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, ADDRESS));
        ((EditText) edit.findViewById(R.id.lock_name)).setText(" ");
        // A lone space is expected to count as empty, so the name must be trimmed before the
        // check.
        edit.findViewById(R.id.lock_save).performClick();
        assertEquals(app.getString(R.string.lock_name_empty), lastToast());
        assertFalse(edit.isFinishing());
    }
}
