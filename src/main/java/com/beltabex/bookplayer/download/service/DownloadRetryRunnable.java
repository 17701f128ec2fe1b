/*
 * Posted with a delay by DownloadService; run restarts the service, and startWithAttempt passes
 * attemptNum plus one as the next attempt.
 */
package com.beltabex.bookplayer.download.service;

class DownloadRetryRunnable implements Runnable {
	 final DownloadService service;
	 final int attemptNum;
	
	 DownloadRetryRunnable(final DownloadService service, final int attemptNum) {
		this.service = service;
		this.attemptNum = attemptNum;
	}

	@Override
	public void run() {
		DownloadService.startWithAttempt(service, attemptNum);

	}
}
