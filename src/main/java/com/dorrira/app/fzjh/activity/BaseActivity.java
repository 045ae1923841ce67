/*
 * A plain Activity base with no behaviour of its own.
 */
package com.dorrira.app.fzjh.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
