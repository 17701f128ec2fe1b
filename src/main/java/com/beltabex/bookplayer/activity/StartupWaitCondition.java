/*
 * Wait condition for startup: it holds once more than 2000 ms have passed since startTime, or
 * sooner when the license is verified and neither license check is pending.
 */
package com.beltabex.bookplayer.activity;

import com.beltabex.bookplayer.task.ConditionCheck;

class StartupWaitCondition implements ConditionCheck
{
	final BaseActivity activity;
	final long startTime;
	
	StartupWaitCondition(BaseActivity activity, long startTime)
	{
		this.activity = activity;
		this.startTime = startTime;
	}

	@Override
	public boolean isSatisfied() 
	{
		return System.currentTimeMillis() - startTime > 2000 || (
				activity.licenseManager.isVerified() && 
				!activity.licenseCheckPending &&
				!activity.licenseManager.checkPending);
	}
}
