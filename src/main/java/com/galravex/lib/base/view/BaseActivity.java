package com.galravex.lib.base.view;

import android.app.Activity;

/**
 * The base of the SDK's activities.
 */
public class BaseActivity extends Activity {
}
