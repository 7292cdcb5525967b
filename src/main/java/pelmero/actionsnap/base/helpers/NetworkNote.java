/*
 * Fetches a message from a remote endpoint, sending the app version code, the id of the last
 * message received and the package name as query parameters. The reply's "messageID" is stored
 * back into preferences, so the next call reports it. Its "html" field is returned. Any network or
 * parse failure is printed and yields null, so callers must handle a null result.
 */
package pelmero.actionsnap.base.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.model.PreferencesWrapper;

public class NetworkNote {
	private static final String TAG ="NetworkNode"; 
	
	private static final String URL = "http://notes.example/message";
	
	public static String getNote(GestureCamApplication context) {
		PreferencesWrapper pref = new PreferencesWrapper(context);
			
		int versionCode = context.getVersionCode();
		int lastMsgID = pref.getNetworkMsgID();
		// For example, version 12, last id 3 and package p give "?code_version=12&msg_id=3&pkg=p";
		// the package name is inserted without URL encoding.
		String para = String.format("?code_version=%d&msg_id=%d&pkg=%s", versionCode, lastMsgID, context.getPackageName());
		String rtnStr = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		// Connect and read timeouts of 500 ms keep the call short, and a slow server ends in an
		// IOException and a null result.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 500);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 500);
		HttpGet httpGet = new HttpGet(URL + para);
		try {
			Log.d(TAG, "try to open network io " + para);
			HttpResponse resp = httpclient.execute(httpGet);
			HttpEntity entity = resp.getEntity();
			InputStream inputStream = entity.getContent();
			String resultTxt = convertStreamToString(inputStream);
			
			try {
				JSONObject jsonObject = new JSONObject(resultTxt);
				// The id is saved before "html" is read, so a reply without "html" still advances
				// the stored id while returning null.
				pref.setNetworkMsgID(jsonObject.getInt("messageID"));
				Log.d(TAG, jsonObject.getString("html"));
				rtnStr = jsonObject.getString("html");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rtnStr;
	}
	
	/**
	 * Reads line by line and ends every line with "\n", including the last, and always closes the
	 * stream. On a read error it returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader nReader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = nReader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
	    } finally {
	    	try {
	    		is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return sb.toString();
	}
}
