/*
 * One-button message dialogs and a boolean-to-visibility mapping.
 */
package pelmero.actionsnap.base.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

public class ViewHelper {
	public static Dialog createDialog(Activity activity, int titleId, int messageId) {
		// The OK button has no listener, so clicking it only dismisses the dialog.
		return new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	public static int booleanToVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden view takes no layout space.
		return visible ? View.VISIBLE : View.GONE;
	}
}
