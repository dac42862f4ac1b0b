package com.example.tellwin.question.act;

import android.app.Activity;

/**
 * 白板界面
 */
public class WriteBroadActivity extends Activity {
}
