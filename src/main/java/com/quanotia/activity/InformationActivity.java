package com.quanotia.activity;

import android.app.Activity;

public class InformationActivity extends Activity {
}
