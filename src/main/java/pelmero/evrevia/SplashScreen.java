/*
 * Entry screen that routes between login, registration and the main screen. When no session
 * exists, onCreate reveals the login and register buttons, and onClick starts Login or Register.
 * Each onResume checks NetworkUtil.isLoggedIn again, so returning here after a successful login
 * opens EvreviaMain and then finishes the splash. If the starting intent set closeAfterLogin, the
 * splash finishes without opening EvreviaMain.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class SplashScreen extends Activity implements View.OnClickListener {
	private static final String TAG = "SplashScreen";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "taskId " + getTaskId());
		setContentView(R.layout.evrevia_splash);
		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			Button goto_login = (Button) findViewById(R.id.goto_login);
			Button goto_register = (Button) findViewById(R.id.goto_register);

			goto_login.setOnClickListener(this);
			goto_register.setOnClickListener(this);

			goto_login.setVisibility(View.VISIBLE);
			goto_register.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Runs on every resume, including the first one after onCreate, so an already logged-in
		// user passes straight through.
		if (NetworkUtil.isLoggedIn(getApplicationContext())) {
			Bundle extra = getIntent().getExtras();
			boolean start_main = true;
			if (extra != null) {
				// With closeAfterLogin set, the splash closes without opening EvreviaMain and
				// control goes back to whoever started it.
				start_main = !extra.getBoolean("closeAfterLogin", false);
			}
			if (start_main) {
				Intent intent = new Intent(getBaseContext(), EvreviaMain.class);
				startActivity(intent);
			}
			// Finishing in both cases removes the splash once a session exists.
			finish();
		}
	}

	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.goto_login) {
			// go to login
			intent = new Intent(getBaseContext(), Login.class);
			startActivity(intent);
		} else if (v.getId() == R.id.goto_register) {
			// go to reg
			intent = new Intent(getBaseContext(), Register.class);
			startActivity(intent);
		}
	}
}
