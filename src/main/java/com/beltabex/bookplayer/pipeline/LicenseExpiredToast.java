/*
 * Runnable that the pipeline handler posts to the UI thread once the license has expired; it shows
 * a long toast built from a string resource whose "$$$" placeholder is replaced by the license's
 * purchase token.
 */
package com.beltabex.bookplayer.pipeline;

import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;

class LicenseExpiredToast implements Runnable
{
	final PipelineThread.PipelineHandler handler;
	final BaseActivity activity;
	final PipelineThread pipeline;

	LicenseExpiredToast(PipelineThread.PipelineHandler handler, BaseActivity activity, PipelineThread pipeline)
	{
		this.handler = handler;
		this.activity = activity;
		this.pipeline = pipeline;
	}

	@Override
	public void run()
	{
		String msg = activity.getResources().getString(R.string.license_expired_toast).replace("$$$", pipeline.license.getPurchaseToken());
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}
}
