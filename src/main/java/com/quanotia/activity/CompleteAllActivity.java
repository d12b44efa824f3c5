package com.quanotia.activity;

import android.app.Activity;

public class CompleteAllActivity extends Activity {
}
