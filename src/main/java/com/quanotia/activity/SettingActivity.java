package com.quanotia.activity;

import android.app.Activity;

public class SettingActivity extends Activity {
}
