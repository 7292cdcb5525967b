/*
 * Blocking HTTP calls to the photo service for login, registration, profile, photo and like lists,
 * likes and photo upload. All calls except upload go through request, which never throws and
 * reports a failed connection as code -1; callers turn a status into null for success or into the
 * server's message. List calls return raw JSON for parsePhotoList or parseUserList. Login state is
 * stored only after /me accepts it.
 */
package pelmero.evrevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pelmero.evrevia.model.EvreviaPhoto;
import pelmero.evrevia.model.EvreviaUser;
import pelmero.evrevia.multipart.PartSource;

/**
 * Calls of the photo service. The login state (username, password, credential, userJSON) lives in
 * the EvreviaPref preferences; the credential is the HTTP Basic authorization value.
 */
public class NetworkUtil {
	private static final String TAG = "NetworkUtil";
	private static final String API_URL = "http://photos.example:80";
	/**
	 * Used both in the Content-Type header and between the body's parts, so the two always match;
	 * it must not occur in the data being sent.
	 */
	private static final String BOUNDARY = "EvreviaUploadBoundary";

	/**
	 * Holds the status, or -1 when the connection failed, and the body as text.
	 */
	private static class Response {
		int code;
		String body;

		/**
		 * The server's "error" text, else the body itself.
		 */
		String message() {
			try {
				// This throws for a non-JSON body or one without "error", so the raw body is shown
				// instead.
				return new JSONObject(body).getString("error");
			} catch (JSONException e) {
				return body;
			}
		}
	}

	public static boolean isLoggedIn(Context context) {
		return !getCredential(context).equals("");
	}

	public static String getCredential(Context context) {
		return getPref(context).getString("credential", "");
	}

	/**
	 * Stores the login only when the service accepts the name and password.
	 */
	public static void login(String username, String password, Context context) {
		// NO_WRAP keeps the Base64 value free of line breaks, as a header value needs.
		String credential = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		// Checks the pair against /me before anything is stored; nothing is returned, so success
		// shows only as isLoggedIn turning true.
		Response r = request("GET", "/me", credential, null);
		if(r.code == HttpURLConnection.HTTP_OK) {
			getPref(context).edit()
				.putString("username", username)
				.putString("password", password)
				.putString("credential", credential)
				.commit();
			setUser(context, r.body);
		}
	}

	/**
	 * Returns null once registered and logged in, else the server's message.
	 */
	public static String register(String username, String email, String password, Context context) {
		// Uri.encode escapes each value, so an & or = in a password cannot split the form.
		String form = "username=" + Uri.encode(username) + "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password);
		Response r = request("POST", "/users", null, form);
		if(r.code != HttpURLConnection.HTTP_CREATED)
			return r.message();
		// login reports nothing back, so null here means the account was created; isLoggedIn tells
		// whether the login took.
		login(username, password, context);
		return null;
	}

	/**
	 * Reloads the signed-in user; returns null on success, else a message to show.
	 */
	public static String getUserProfile(Context context) {
		Response r = request("GET", "/me", getCredential(context), null);
		if(r.code != HttpURLConnection.HTTP_OK)
			return r.message();
		setUser(context, r.body);
		return null;
	}

	/**
	 * The three list calls differ only in their path and return the raw body for parsePhotoList.
	 */
	public static String listFeaturedPhotos(Context context, String max_pid, int count) {
		return listPhotos(context, "/photos", max_pid, count);
	}

	public static String listUploadedPhotos(Context context, String max_pid, int count) {
		return listPhotos(context, "/me/photos", max_pid, count);
	}

	public static String listLikedPhotos(Context context, String max_pid, int count) {
		return listPhotos(context, "/me/likes", max_pid, count);
	}

	/**
	 * Photos older than max_pid (null for the newest), at most count of them.
	 */
	private static String listPhotos(Context context, String path, String max_pid, int count) {
		// E.g. count 20 and max_pid p9 give ?count=20&max_pid=p9.
		String query = "?count=" + count + (max_pid == null ? "" : "&max_pid=" + Uri.encode(max_pid));
		// The body is returned whatever the status; an error body is no JSON array, so
		// parsePhotoList then yields an empty list.
		return request("GET", path + query, getCredential(context), null).body;
	}

	/**
	 * An unparsable list gives an empty list.
	 */
	public static List<EvreviaPhoto> parsePhotoList(String json) {
		List<EvreviaPhoto> list = new ArrayList<EvreviaPhoto>();
		try {
			JSONArray array = new JSONArray(json);
			// A bad element ends the loop, but the photos added before it are still returned.
			for(int i = 0; i < array.length(); i++)
				list.add(new EvreviaPhoto(array.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String likePhoto(String pid, Context context) {
		// Null means the server answered 200; unlikePhoto differs only in using DELETE.
		return failMessage(request("POST", "/photos/" + pid + "/likes", getCredential(context), null));
	}

	public static String unlikePhoto(String pid, Context context) {
		return failMessage(request("DELETE", "/photos/" + pid + "/likes", getCredential(context), null));
	}

	public static String listLikedUsersOfPhoto(Context context, String pid) {
		return request("GET", "/photos/" + pid + "/likes", getCredential(context), null).body;
	}

	public static List<EvreviaUser> parseUserList(String json, boolean largeThumb, int thumbWidth) {
		List<EvreviaUser> list = new ArrayList<EvreviaUser>();
		try {
			JSONArray array = new JSONArray(json);
			// largeThumb and thumbWidth go unchanged to every EvreviaUser.
			for(int i = 0; i < array.length(); i++)
				list.add(new EvreviaUser(array.getJSONObject(i), largeThumb, thumbWidth));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Posts the file with its description and share bits as one multipart request, broadcasting
	 * INTENT_UPLOAD_PROGRESS_UPDATE with the sent "percent". True when the service took it.
	 */
	public static boolean upload(String fileUri, String description, String credential, int shareBit, Context context) {
		// fileUri is used as a plain file path.
		final File file = new File(fileUri);
		PartSource source = new PartSource() {
			public long getLength() {
				// A missing file gives length 0; opening it below then throws, and upload returns
				// false.
				return file.length();
			}

			public String getFileName() {
				return file.getName();
			}

			public InputStream createInputStream() throws IOException {
				return new FileInputStream(file);
			}
		};
		// Both text parts and the photo part's headers, ending in the blank line that precedes the
		// file bytes.
		byte[] head = (formField("description", description) + formField("share", Integer.toString(shareBit))
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + source.getFileName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();
		byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
		// Must equal the bytes actually written, since fixed-length mode declares it up front;
		// e.g. head 300, file 10000 and tail 30 give 10330.
		long total = head.length + source.getLength() + tail.length;
		try {
			HttpURLConnection con = open("POST", "/photos", credential);
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode((int) total);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = con.getOutputStream();
			os.write(head);
			InputStream is = source.createInputStream();
			byte[] buffer = new byte[8192];
			// The count includes the head: with total 10330, the first 8192 file bytes bring sent
			// to 8492, which is 82 percent.
			long sent = head.length;
			// -1 matches no real percent, so the first chunk always broadcasts.
			int percent = -1;
			int n;
			while((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				sent += n;
				// one broadcast per whole percent, not per buffer
				if(sent * 100 / total != percent) {
					percent = (int) (sent * 100 / total);
					context.sendBroadcast(new Intent(GlobalResources.INTENT_UPLOAD_PROGRESS_UPDATE).putExtra("percent", percent));
				}
			}
			is.close();
			// The tail must follow the last file bytes and come before close, and the status is
			// read only after that.
			os.write(tail);
			os.close();
			// Only 201 Created counts, and the response body is not read.
			return con.getResponseCode() == HttpURLConnection.HTTP_CREATED;
		} catch (IOException e) {
			// Any I/O failure, a missing file included, gives false; progress that was already
			// broadcast stands.
			Log.e(TAG, "upload failed", e);
			return false;
		}
	}

	private static String formField(String name, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(Constant.EVREVIA_PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void setUser(Context context, String userJSON) {
		// The JSON is stored before parsing, so unparsable JSON is still kept while the current
		// user stays as it was.
		getPref(context).edit().putString("userJSON", userJSON).commit();
		try {
			((EvreviaApplication) context.getApplicationContext()).setCurrentUser(new EvreviaUser(new JSONObject(userJSON), true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static String failMessage(Response r) {
		// Only 200 counts; even another 2xx status gives the server's message.
		return r.code == HttpURLConnection.HTTP_OK ? null : r.message();
	}

	private static HttpURLConnection open(String method, String path, String credential) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(API_URL + path).openConnection();
		con.setRequestMethod(method);
		// A null credential, as register passes, sends no Authorization header.
		if(credential != null)
			con.setRequestProperty("Authorization", credential);
		return con;
	}

	/**
	 * A form body, when given, is posted url-encoded. A failed connection gives code -1 and the
	 * error as body.
	 */
	private static Response request(String method, String path, String credential, String form) {
		Response r = new Response();
		try {
			HttpURLConnection con = open(method, path, credential);
			if(form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(form.getBytes());
				os.close();
			}
			r.code = con.getResponseCode();
			// From 400 on, getInputStream throws, so the body comes from the error stream; a 404
			// body is still read.
			InputStream is = r.code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while((n = is.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			is.close();
			r.body = bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, method + " " + path + " failed", e);
			// -1 matches no success code any caller checks, and message() falls back to this text
			// when it is not JSON.
			r.code = -1;
			r.body = e.toString();
		}
		return r;
	}
}
