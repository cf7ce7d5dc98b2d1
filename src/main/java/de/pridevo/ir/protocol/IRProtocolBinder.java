/*
 * Local binder that IRProtocolService hands to clients in the same process. It exposes the service
 * object, lets a client register its reply Messenger, and returns a Messenger that posts to the
 * service's handler.
 */
package de.pridevo.ir.protocol;

import android.os.Binder;
import android.os.Messenger;

public class IRProtocolBinder extends Binder {

	private static final String TAG = "de.pridevo.ir.protocol.IRProtocolBinder";
	
	private IRProtocolService irProtocolService;
	
	public IRProtocolBinder( IRProtocolService irProtocolService ) {
		this.irProtocolService = irProtocolService;
	}
	
	// public method, which can be used from the activity
	public IRProtocolService getService() {
		return irProtocolService;
	}
	
	public void setClientMessenger( Messenger clientMessenger ) {
		irProtocolService.clientMessenger = clientMessenger;
	}
	
	public Messenger getServiceMessenger() {
		// A new Messenger is built on each call; IRProtocolConnection caches the one it receives.
		return new Messenger(irProtocolService.handler);
	}
}
