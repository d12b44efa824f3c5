package com.quanotia.activity;

import android.app.Activity;

public class ClassActivity extends Activity {
}
