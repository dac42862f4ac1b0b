package com.example.tellwin.question.act;

import android.app.Activity;

/**
 * 接听界面
 */
public class AnswerActivity extends Activity {
}
