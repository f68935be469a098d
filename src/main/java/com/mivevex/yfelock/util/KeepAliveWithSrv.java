package com.mivevex.yfelock.util;

import android.content.Context;

// SKELETON: to be written (issue 5)
public class KeepAliveWithSrv {
    public KeepAliveWithSrv(Context context) { }
    public void checkKeepAliveWithSrv() { }
}
