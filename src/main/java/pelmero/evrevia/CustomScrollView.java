/*
 * Signals a Handler when scrolling shows the bottom of the content.
 */
package pelmero.evrevia;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that sends its reach-bottom handler a message whenever it is scrolled to the end of
 * its content.
 */
public class CustomScrollView extends ScrollView {
	private Handler mReachBottomHandler;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReachBottomHandler(Handler handler) {
		mReachBottomHandler = handler;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Compares the viewport's bottom, scroll offset t plus height, with the first child's
		// bottom, so it fires on every scroll change that ends there, not just once.
		if(mReachBottomHandler != null && t + getHeight() >= getChildAt(0).getBottom())
			mReachBottomHandler.sendEmptyMessage(0);
	}
}
