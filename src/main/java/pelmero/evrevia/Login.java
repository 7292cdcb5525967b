/*
 * Shows a login form with a login button and a forgot-password button. Pressing login shows a
 * progress dialog and starts a LoginThread. That thread reads the username and password fields,
 * calls NetworkUtil.login, and then checks NetworkUtil.isLoggedIn. In both outcomes it dismisses
 * the dialog and finishes the activity; on failure it first posts to loginFailHandler so a toast
 * appears. The forgot-password button opens a URL from resources with an ACTION_VIEW intent.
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

public class Login extends Activity implements View.OnClickListener{
	
	private static final String TAG = "LoginActivity";
	private static final int PROGRESS_DIALOG = 1;
	
	/**
	 * The handler is created while the activity is constructed, so handleMessage runs on that
	 * thread's looper instead of the login thread, which has no looper for a toast. The message
	 * content is ignored.
	 */
	final Handler loginFailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), getString(R.string.evrevia_login_fail), Toast.LENGTH_LONG).show(); 
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evrevia_login);
        Button login_b = (Button)findViewById(R.id.login_button);
        login_b.setOnClickListener(this);
        Button forgot_password_b = (Button)findViewById(R.id.forgot_password_button);
        forgot_password_b.setOnClickListener(this);

        // hide the close button
        findViewById(R.id.evrevia_close).setVisibility(View.INVISIBLE);
	}

	private void doLogin() {
		Log.d(TAG,"Do login");
		// The first showDialog call for this id goes through onCreateDialog below; later calls
		// reuse the dialog the activity manages.
		showDialog(PROGRESS_DIALOG);
        (new LoginThread()).start();
	}
	
	private void forgotPassword() {
		Intent i = new Intent( Intent.ACTION_VIEW, 
                Uri.parse( getResources().getString(R.string.evrevia_forgot_password_url)) );
		startActivity(i); 
	}
	
    @Override
	public void onClick(View v) {
    	if (v.getId() == R.id.login_button) {
    		doLogin();
    	}
    	else if (v.getId() == R.id.forgot_password_button) {
    		forgotPassword();
    	}
    }
    
    /**
     * Runs the network login off the UI thread; the dialog stays up until one of the two branches
     * dismisses it.
     */
    private class LoginThread extends Thread {
    	@Override
    	public void run() {
    		String username = ((EditText)findViewById(R.id.username_field)).getText().toString();
    		String password = ((EditText)findViewById(R.id.password_field)).getText().toString();
    		
    		NetworkUtil.login(username, password, getApplicationContext());
    		
    		if (NetworkUtil.isLoggedIn(getApplicationContext())) {
    			dismissDialog(PROGRESS_DIALOG);
    			finish();
			}
			else {
				// fail
				Log.d(TAG,"fail");
				dismissDialog(PROGRESS_DIALOG);
				// The toast uses the application context, so it can still appear after finish()
				// closes this activity.
				loginFailHandler.sendEmptyMessage(0);
				finish();
			}
    	}
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
		ProgressDialog progressDialog;
		// Only PROGRESS_DIALOG builds a dialog; any other id returns null.
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.evrevia_loading));
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
    }
}
