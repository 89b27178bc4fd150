/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the permission screen started by
 * Session.requestNewReadPermissions and requestNewPublishPermissions. The user always agrees: it
 * answers RESULT_OK and finishes.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
