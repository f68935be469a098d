package com.mivevex.yfelock.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen of the app.
 */
public class AppBaseActivity extends FragmentActivity {
}
