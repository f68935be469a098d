package com.mivevex.yfelock.activity;

// SKELETON: to be written
public class LoginActivity extends AppBaseActivity {
}
