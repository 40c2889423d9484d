/*
 * A ProgressDialog preset with a title and the horizontal bar style, which shows a bar with a max
 * and a current progress value.
 */
package net.sy599.olupdate.tools;

import android.app.ProgressDialog;
import android.content.Context;

/** 带进度条的进度对话框 */
public class ZProgressDialog extends ProgressDialog {

	public ZProgressDialog(Context context, CharSequence title) {
		super(context);
		setTitle(title);
		setProgressStyle(STYLE_HORIZONTAL);
	}
}
