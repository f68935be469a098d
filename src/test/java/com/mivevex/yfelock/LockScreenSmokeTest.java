package com.mivevex.yfelock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LockScreenSmokeTest extends AppTestBase {
    @Test
    public void opensBoundLock() {
        assertEquals("Gate", startLockScreen().get().getTitle().toString());
    }
}
