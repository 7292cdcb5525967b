/*
 * Shows an about screen whose web view renders the changeset text in light grey, while a tap on
 * the homepage view opens the about page URL in a browser and a tap on the surrounding layout
 * closes the screen.
 */
package pelmero.actionsnap.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrevia.actioncam.base.R;

public class About extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.homepage).setOnClickListener(this);
		findViewById(R.id.layout).setOnClickListener(this);
		
		WebView wv = (WebView)findViewById(R.id.changset);
		String data = getResources().getString(R.string.changeset) + getResources().getString(R.string.changeset_archive);
		String style = "<style type=\"text/css\">body, a{color:#dddddd}</style>";
		// Given as the page itself rather than a data URL, so the colour's '#' starts no fragment.
		wv.loadDataWithBaseURL(null, style+data, "text/html", "utf-8", null);
		// Colour 0 is fully transparent, so the layout's own background shows behind the page.
		wv.setBackgroundColor(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.homepage){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_page_url)));
			startActivity(i);
		} else if (v.getId() == R.id.layout){
			finish();
		}
	}

}
