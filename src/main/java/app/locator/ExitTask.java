/*
 * Tears down location work when the owner exits. Type 0 runs the full teardown. It releases the
 * session and pauses an active collection controller. It flushes the cache under JumpAlert.lock
 * and sends message 2 to the hub's EncoderHandler. It stops the delayed location-cache task and
 * reports "cmdappexit". Any other type only releases the session.
 */
package app.locator;

import app.device.AppUtils;
import app.gnss.CollectionController;
import app.gnss.CursorReason;
import app.json.merge.JumpAlert;
import app.locationdiscern.LocationDiscernConfig;

import cache.Flusher;

import command.CommandConfig;

import events.DelayedTask;

import location.service.LocationHub;

import logging.Logger;

import media.encoder.EncoderHandler;

import registry.NotificationRegistry;

import service.ServiceHolder;

public final class ExitTask implements Runnable
{
	public final int type;
	public final CodecFormat owner;
	
	public ExitTask(CodecFormat owner,int type){
		this.type=type;
		this.owner=owner;
	}
	
	@Override
	public final void run(){
		switch(this.type){
			case 0:
				CodecFormat owner=this.owner;
				owner.session.release();
				((NotificationRegistry) LocationDiscernConfig.discernManager.registry).getClass();
				LocationHub hub = ServiceHolder.instance().hub;
				if(hub!=null){
					CursorReason cursorReason=(CursorReason)hub.first;
					if(cursorReason!=null){
						// The check and the set of paused happen under one lock, so two exit tasks
						// cannot pause the controller twice.
						synchronized(cursorReason){
							if(cursorReason.kind&&!cursorReason.paused){
								((CollectionController)cursorReason.controller).pause();
								cursorReason.paused=true;
								Logger.info("CollectionManagerProxy", "collection pause");
							}
						}
					}
				}
				synchronized(JumpAlert.lock){
					Flusher.flush();
				}
				((EncoderHandler) ((LocationHub)owner.pluginHolder.slot).second).sendEmptyMessage(2);
				if(AppUtils.locationCache!=null){
					DelayedTask locationCache=AppUtils.locationCache;
					// This is the inverse of the startup code. The running flag is cleared and the
					// pending task is removed under the same lock that guarded its posting.
					synchronized(locationCache){
						if(locationCache.running){
							locationCache.running=false;
							locationCache.executor.removeCallbacks(locationCache.task);
						}
					}
				}
				CommandConfig.report("cmdappexit", 1, 0);
				return;
			default:
				this.owner.session.release();
				return;
		}
	}
}
