package com.mivevex.yfelock;

import static org.junit.Assert.*;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.mivevex.yfelock.activity.LockMainActivity;
import com.mivevex.yfelock.model.TrackR;
import com.mivevex.yfelock.prefs.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        PrefsManager.singleInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveTrack(new TrackR("AA:BB:CC:DD:EE:01", "Gate", 1));
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LockMainActivity.class).putExtra("bluetooth_address_key", "AA:BB:CC:DD:EE:01");
        LockMainActivity a = Robolectric.buildActivity(LockMainActivity.class, i).setup().get();
        assertEquals("Gate", a.getTitle().toString());
    }
}
