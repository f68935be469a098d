package com.mivevex.yfelock.activity;

// SKELETON: to be written
public class LockerEditAcitvity extends AppBaseActivity {
}
