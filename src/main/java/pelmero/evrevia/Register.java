/*
 * Registration screen: the register button shows a progress dialog and starts RegisterThread,
 * which reads the username, email and password fields and calls NetworkUtil.register. It then
 * judges success by NetworkUtil.isLoggedIn, not by the returned string. On failure that string is
 * sent through registerFailHandler and shown as a toast. The terms button opens the terms URL from
 * string resources with an ACTION_VIEW intent.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Register extends Activity implements View.OnClickListener {

	private static final String TAG = "RegisterActivity";

	/**
	 * Dialog id shared by showDialog, onCreateDialog and dismissDialog.
	 */
	private final static int PROGRESS_DIALOG = 1;

	/**
	 * Built when the activity is constructed, so it posts to the main thread's looper and the
	 * toast is shown there rather than on RegisterThread; it reads the text stored under the
	 * "message" key.
	 */
	final Handler registerFailHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), msg.getData().getString("message"),
					Toast.LENGTH_LONG).show();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evrevia_register);

		Button doRegisterButton = (Button) findViewById(R.id.register_button);
		doRegisterButton.setOnClickListener(this);

		Button termButton = (Button) findViewById(R.id.terms_button);
		termButton.setOnClickListener(this);

		// never visible
		View v = findViewById(R.id.evrevia_close);
		v.setVisibility(View.INVISIBLE);
	}

	/**
	 * The dialog is opened before the thread starts so it covers the whole network call;
	 * RegisterThread dismisses it on both outcomes.
	 */
	private void doRegister() {
		showDialog(PROGRESS_DIALOG);
		new RegisterThread().start();
	}

	private void terms() {
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getResources().getString(R.string.evrevia_terms_url)));
		startActivity(i);
	}

	public void onClick(View v) {

		if (v.getId() == R.id.register_button) {
			doRegister();
		} else if (v.getId() == R.id.terms_button) {
			terms();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading...");
			break;
		default:
			// Unknown ids produce no dialog.
			dialog = null;
		}
		return dialog;
	}

	private class RegisterThread extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "Do reg");

			EditText editText;

			editText = (EditText) findViewById(R.id.username_field);
			String username = editText.getText().toString();

			editText = (EditText) findViewById(R.id.email_field);
			String email = editText.getText().toString();

			editText = (EditText) findViewById(R.id.password_field);
			String password = editText.getText().toString();

			String result = NetworkUtil.register(username, email, password, getApplicationContext());
			Log.d(TAG, "result " + result);

			finish();
			
			if (NetworkUtil.isLoggedIn(getApplicationContext())) {
				dismissDialog(PROGRESS_DIALOG);
				finish();
			} else {
				Log.d(TAG, "fail");
				dismissDialog(PROGRESS_DIALOG);
				
				// The key must match the one registerFailHandler reads.
				Bundle b = new Bundle();
				b.putString("message", result);
				
				Message m = new Message();
				m.setData(b);
				
				registerFailHandler.sendMessage(m);
				
				finish();
			}
		}

	}
}
