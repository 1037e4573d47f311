/*
 * Shows the registration agreement layout; its back button closes the screen with a left-to-right
 * slide.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 用户注册协议
 */
public class RegistTextActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registtext);
		findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// This call has to come after finish to replace the animation of this exit.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
}
