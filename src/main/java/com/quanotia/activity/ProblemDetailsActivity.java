package com.quanotia.activity;

import android.app.Activity;

public class ProblemDetailsActivity extends Activity {
}
