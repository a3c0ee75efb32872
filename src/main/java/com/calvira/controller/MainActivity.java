/*
 * Entry screen that asks for the remote address and opens the full-screen view; the field is
 * pre-filled from the address saved after the last successful connection.
 */
package com.calvira.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends Activity {

	private static final String TAG = "Droid4XController";

	static final String PREF_DATA = "data";
	static final String PREF_DATA_IP = "ip";
	
	/**
	 * Shared with FullScreenActivity's worker threads, which read it when they connect; it must be
	 * set before that activity starts.
	 */
	static String mDroid4XIP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Button btn = findViewById(R.id.buttonConnect);
		final EditText text = findViewById(R.id.editTextIP);

        SharedPreferences pref = getSharedPreferences(PREF_DATA, MODE_PRIVATE);      
        // Defaults to empty when no address has been saved yet.
        String strIP = pref.getString(PREF_DATA_IP, "");
        text.setText(strIP);
		 
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDroid4XIP = text.getText().toString();
				// Only an empty field is rejected; the text is not trimmed or checked further, so
				// a bad address shows up later as a failed connect.
				if( mDroid4XIP.length() == 0 ) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_noip),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				Intent intent = new Intent(MainActivity.this, FullScreenActivity.class);
				startActivity(intent);
			}
			
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
