/*
 * Splash screen that stays until the user taps anywhere on its layout, then opens MainActivity
 * with a right-to-left slide.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class InitPageActivity extends Activity {

	private RelativeLayout initloading;
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initloading);
        initloading = (RelativeLayout)findViewById(R.id.initloading);
        initloading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InitPageActivity.this, MainActivity.class);
				startActivity(intent);
				// Finished here so the back key in MainActivity does not return to the splash
				// screen.
				InitPageActivity.this.finish();
				InitPageActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
    }
}
