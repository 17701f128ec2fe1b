/*
 * Runnable that the pipeline handler posts to the service's handler when timing starts or stops
 * while the service is in the foreground; it calls showNotification.
 */
package com.beltabex.bookplayer.pipeline;

import com.beltabex.bookplayer.service.LocalBookPlayerService;

class ServiceStartTask implements Runnable
{
	final PipelineThread.PipelineHandler handler;
	final LocalBookPlayerService service;

	ServiceStartTask(PipelineThread.PipelineHandler handler, LocalBookPlayerService service)
	{
		this.handler = handler;
		this.service = service;
	}

	@Override
	public void run()
	{
		service.showNotification();
	}
}
