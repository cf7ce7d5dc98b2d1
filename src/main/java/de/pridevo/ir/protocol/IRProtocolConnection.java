/*
 * Client-side wrapper around IRProtocolService. bind starts and binds the service. On connection,
 * the binder is stored, a Messenger over ClientHandler is registered so replies come back here,
 * and the callback hears onIRProtocolBind. Readout requests are Messages sent to the service's
 * Messenger and are refused while unconnected or while the service is busy. Replies reach
 * ClientHandler, which maps each what code to one IRCallback method. Expected order: bind, wait
 * for onIRProtocolBind, setStreams, then request readouts; at the end, unbind and optionally stop.
 */
package de.pridevo.ir.protocol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class IRProtocolConnection {
	
	private static final String TAG = IRProtocolConnection.class.getName();
	
	/**
	 * Error codes travel as arg1 of CLIENT_MESSAGE_ERROR and are passed on to onIRProtocolError.
	 */
	public static final int ERROR_NO_STREAMS	= 1;
	public static final int ERROR_CONNECTION_LOST	= 2;
	public static final int ERROR_DEVICE_ERROR		= 3;
	public static final int ERROR_DEVICE_UNKNOWN	= 4;
	public static final int ERROR_FILE_ACCESS		= 5;
	public static final int ERROR_JSON_LICENCE		= 6;
	
	/**
	 * what codes of replies from the service, decoded in ClientHandler.
	 */
	public static final int CLIENT_MESSAGE_ERROR			= 1;
	public static final int CLIENT_MESSAGE_FINISHED_EBTM	= 2;
	public static final int CLIENT_MESSAGE_FINISHED_JSON	= 3;
	public static final int CLIENT_MESSAGE_PROGRESS			= 4;
	public static final int CLIENT_MESSAGE_EMPTY			= 5;
	
	/**
	 * what codes of requests to the service; the two public codes are meant for callers of
	 * readInNewJSON.
	 */
	protected static final int SERVICE_MESSAGE_READOUT_EBTM = 1;
	protected static final int SERVICE_MESSAGE_READOUT_JSON	= 2;
	public static final int SERVICE_MESSAGE_READOUT_NGP_JSON_LIST = 3;
	public static final int SERVICE_MESSAGE_READOUT_NGP_JSON_MEAS = 4;
	
	private Context context;
	private IRCallback irCallback;
	private ClientHandler clientHandler;
	private IRProtocolBinder binder;
	/**
	 * Records the bindService result, which can be true before the connection arrives; binder is
	 * set only on arrival.
	 */
	private boolean bound = false;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cached Messenger is dropped too, so a later connection builds a new one from the
			// new binder.
			binder = null;
			serviceMessenger = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder b) {
			// The cast relies on the service running in this process and returning an
			// IRProtocolBinder.
			binder = (IRProtocolBinder) b;
			// Registered before the callback runs, so replies to requests made inside
			// onIRProtocolBind reach this handler.
			binder.setClientMessenger(new Messenger(clientHandler));
			if (irCallback != null)
				irCallback.onIRProtocolBind();
		}
	};
	private Messenger serviceMessenger;
	
	public IRProtocolConnection( Context context, IRCallback irCallback ) {
		this.context = context;
		this.irCallback = irCallback;
		clientHandler = new ClientHandler(this);
	}
	
	public void bind() {
		Intent i = new Intent(context, IRProtocolService.class);
		// Started as well as bound, so the service keeps running after unbind until stop is
		// called.
		context.startService(i);
		bound = context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns false until connected; otherwise returns the service's own result.
	 */
	public boolean setStreams( InputStream inputStream, OutputStream outputStream ) {
		if (!isBounded())
			return false;
		if (binder != null && binder.getService() != null) {
			return binder.getService().setStreams( inputStream, outputStream );
		}
		return false;
	}
	
	public boolean readInFile() {
		// Refused while the service reports work in progress, so only one readout runs at a time.
		if (!isBounded() || isWorking()) {
			return false;
		}
		
		Message msg = Message.obtain();
		msg.what = SERVICE_MESSAGE_READOUT_EBTM;
		try {
			getServiceMessenger().send(msg);
			return false;
		} catch (RemoteException e) {
			Log.i(TAG, "onServiceConnected", e);
			return true;
		}
	}
	
	public boolean readInJSON( int measurement ) {
		if (!isBounded() || isWorking()) {
			return false;
		}
		
		Message msg = Message.obtain();
		msg.what = SERVICE_MESSAGE_READOUT_JSON;
		// The measurement number travels in arg1.
		msg.arg1 = measurement;
		try {
			getServiceMessenger().send(msg);
			return false;
		} catch (RemoteException e) {
			Log.i(TAG, "onServiceConnected", e);
			return true;
		}
	}
	
	public boolean readInNewJSON( int serviceMessage, String jobName ) {
		if (!isBounded() || isWorking()) {
			return false;
		}
		
		Message msg = Message.obtain();
		msg.what = serviceMessage;
		// The job name travels as obj; the what code is chosen by the caller.
		msg.obj = jobName;
		try {
			getServiceMessenger().send(msg);
			return false;
		} catch (RemoteException e) {
			Log.i(TAG, "onServiceConnected", e);
			return true;
		}
	}
	
	public void unbind() {
		// Each bind is released once, also when the connection has not arrived yet or was lost.
		if (bound)
			context.unbindService(connection);
		// Cleared after unbinding, so a second call does nothing.
		bound = false;
	}
	
	/**
	 * Stops the service, but does not unbind it!
	 * The service will only stop, if there is no other client bound.
	 * After call this method, you probably want to unbind the service to, when onDestroy is called
	 */
	public void stop() {
		Intent i = new Intent(context, IRProtocolService.class);
		context.stopService(i);
	}
	
	public boolean isBounded() {
		// True only from onServiceConnected until onServiceDisconnected.
		return (binder != null && binder.getService() != null);
	}
	
	public boolean isWorking() {
		if (isBounded() && binder != null && binder.getService() != null) {
			return binder.getService().isWorking();
		}
		return false;
	}

	/*
	 * Is possibly lazily initiated, therefore only private use
	 */
	private synchronized Messenger getServiceMessenger()
	{
		// Built on first use from the binder; callers check isBounded first, so binder is non-null
		// here. synchronized so two threads cannot build two Messengers.
		if (serviceMessenger == null) {
			serviceMessenger = binder.getServiceMessenger();
		}
		return serviceMessenger;
	}
	
	private static class ClientHandler extends Handler {
		private final WeakReference<IRProtocolConnection> client;
		
		public ClientHandler(IRProtocolConnection client) {
			// A weak reference, so queued messages do not keep the connection object alive.
			this.client = new WeakReference<IRProtocolConnection>(client);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the connection is collected or has no callback.
			final IRProtocolConnection service = client.get();
			if (service == null)
				return;
			if (service.irCallback == null)
				return;
			
			switch (msg.what) {
			case CLIENT_MESSAGE_ERROR:
				service.irCallback.onIRProtocolError(msg.arg1);
				break;
				
			case CLIENT_MESSAGE_PROGRESS:
				service.irCallback.onIRProtocolProgress(msg.arg1);
				break;
				
			case CLIENT_MESSAGE_EMPTY:
				service.irCallback.onIRProtocolEmpty();
				break;

			case CLIENT_MESSAGE_FINISHED_EBTM:
				// obj must hold a Long for EBTM and a JSONObject for JSON results; unknown what
				// codes are ignored.
				service.irCallback.onIRProtocolFinishedEBTM(((Long) msg.obj).longValue());
				break;

			case CLIENT_MESSAGE_FINISHED_JSON:
				service.irCallback.onIRProtocolFinishedJSON((JSONObject) msg.obj);
				break;
			}
		}
	}
}
