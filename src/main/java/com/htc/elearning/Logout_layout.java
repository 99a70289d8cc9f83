/*
 * Shows a fixed greeting and makes a text view that starts Device when tapped. This screen is not
 * finished, so it stays on the back stack.
 */
package com.htc.elearning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Logout_layout extends CustomActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logout_layout);
		TextView user = (TextView) findViewById(R.id.user);
		user.setText("Hi Alex");
		TextView bt = (TextView) findViewById(R.id.textView1);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Logout_layout.this, Device.class);
				startActivity(i);
				
			}
		});
	}

}
