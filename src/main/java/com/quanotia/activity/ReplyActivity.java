package com.quanotia.activity;

import android.app.Activity;

public class ReplyActivity extends Activity {
}
