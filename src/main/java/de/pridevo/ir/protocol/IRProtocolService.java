/*
 * Runs device readouts on its own looper thread and reports each outcome to a bound client as
 * Messenger messages. A client first hands over streams through setStreams, which wraps them in an
 * IRCommand that uses this service as its connection listener. Commands then reach ServiceHandler,
 * which picks one of three read methods by message code. Each read method sends a progress
 * message, performs the read, and turns either the result or the exception type into a
 * CLIENT_MESSAGE_* reply. The static working flag is raised when a command is handled and cleared
 * by an idle handler once the queue is empty.
 */
package de.pridevo.ir.protocol;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.pridevo.ir.protocol.implementation.DeviceException;
import de.pridevo.ir.protocol.implementation.IRCommand;
import de.pridevo.ir.protocol.implementation.IRConnectionListener;
import de.pridevo.ir.protocol.implementation.IRException;
import de.pridevo.ir.protocol.implementation.IRJSONException;
import de.pridevo.ir.protocol.implementation.IRReadOut;
import de.pridevo.ir.protocol.implementation.JSONReadOut;
import de.pridevo.ir.protocol.implementation.NGPJSONReadOut;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback Service zum auslesen des Geraetes
 * 
 */
public class IRProtocolService extends Service implements IRConnectionListener {
	
	private final static String TAG = IRProtocolService.class.getName();
	
	/**
	 * Handler fuer die Message Queue
	 */
	protected Handler handler;
	
	/**
	 * Mit diesem Messenger wird das Ergebnis zurueck an den Activity geschickt
	 */
	protected Messenger clientMessenger;
	
	/**
	 * Zeigt an ob der Service gerade arbeitet
	 */
	private static boolean working = false;
	
	/**
	 * Binder fuer die Clients
	 */
    private IRProtocolBinder binder;
	
    /**
     * Set only by a successful setStreams and read on the service thread; until then every command
     * is answered with ERROR_NO_STREAMS, and a failed setStreams leaves any earlier value in
     * place.
     */
    private IRCommand irCommand;
    
	@Override
	/**
	 * Beim Starten des Dienstes
	 */
	public void onCreate()
	{
		// The flag is static and outlives a destroyed instance, so it is reset here to keep a
		// stale true from an earlier run from reporting a busy service.
		working = false;
		
        //Queue und Handler setzen
        ServiceThread serviceThread = new ServiceThread();
        // The handler field is assigned inside the new thread, so it is not guaranteed to be set
        // yet when onCreate returns.
        serviceThread.start();
        
        binder = new IRProtocolBinder(this);
	}
	
	/**
	 * Setzt den Inputstream und den Outputstream
	 * @param reader
	 * @param writer
	 * @return true=ok / false=error
	 */
	protected boolean setStreams(InputStream reader, OutputStream writer) {
		// Both streams are required; if either is missing the call fails without touching
		// irCommand.
		if(reader==null||writer==null) {
			return false;
		} else {
			try {
				// The service passes itself as listener, so connection loss and progress from the
				// command layer reach onIRConnectionLost and onIRProgressChange.
				irCommand= new IRCommand(this, reader, writer);
				return true;
			} catch (IRException e) {
				return false;
			}
		}
	}
	
	/**
	 * Liest das Geraet aus
	 */
	private void readInFile() {
		// Progress -1 is sent before any result or error, so the client learns that a readout has
		// begun.
		onIRProgressChange(-1);
		try {
			long id=new IRReadOut(this,irCommand).start();
			
			Message msg = Message.obtain();
			msg.what = IRProtocolConnection.CLIENT_MESSAGE_FINISHED_EBTM;				
			// The id is autoboxed, so the client receives a Long in obj.
			msg.obj = id;
			sendMessage(msg);
			
		} catch(DeviceException d) {
			if(d.getTyp()==DeviceException.TYP_MEASUREMENTS_NON||d.getTyp()==DeviceException.TYP_MEASUREMENTS_NON_NEW) {
				// Keine (neuen) Messungen vorhanden
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_EMPTY;
				sendMessage(msg);
			} else if(d.getTyp()==DeviceException.TYP_FILEACCESS) {
				// Fehler beim Dateizugriff
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_FILE_ACCESS;
				sendMessage(msg);
			}
		} catch(IRException i) {
			Log.e(TAG, "transceive: "+i.getMessage());
			if(i.getTyp()==IRException.TYP_UNKOWN_DEVICE) {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_UNKNOWN;
				sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_ERROR;
				sendMessage(msg);
			}
		}
	}
	
	/**
	 * Liest das Geraet ueber JSON aus
	 * @param typ Art der Auslesung
	 */
	private void readInJSON(int typ) {
		onIRProgressChange(-1);
		try {
			// typ is the unchanged arg1 of the service message.
			JSONObject data = new JSONReadOut(irCommand).start(typ);
			
			Message msg = Message.obtain();
			msg.what = IRProtocolConnection.CLIENT_MESSAGE_FINISHED_JSON;
			msg.obj = data;
			sendMessage(msg);
		} catch (IRJSONException j) {
			Message msg = Message.obtain();
			msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
			// A licence failure gets its own error code; every other JSON failure is reported as
			// an unknown device.
			if(j.getTyp()==IRJSONException.TYP_JSON_LICENCE) {
				// Keine Daten vorhanden
				msg.arg1 = IRProtocolConnection.ERROR_JSON_LICENCE;
			} else {
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_UNKNOWN;
			}
			sendMessage(msg);
		} catch(IRException i) {
			Log.e(TAG, "transceive: "+i.getMessage());
			if(i.getTyp()==IRException.TYP_UNKOWN_DEVICE) {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_UNKNOWN;
				sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_ERROR;
				sendMessage(msg);
			}
		}
	}

	/**
	 * Liest das Geraet ueber JSON aus
	 * @param command Kommando, leer fuer die neueste Messung der neuesten Session
	 */
	private void readInNewJSON(String command) {
		onIRProgressChange(-1);
		try {
			JSONObject data;
			NGPJSONReadOut reader=new NGPJSONReadOut(irCommand.getOutputStream(),irCommand.getIRConnectionListener());
			// An empty command means: fetch the session list, take the highest session number,
			// pick the record with the largest time in that session, then read that record.
			if(command.isEmpty()) {

				JSONObject files = reader.readOut("");

				int sessionid=0;
				// Keys are session numbers as decimal strings; for keys "3", "12" and "7" the loop
				// ends with sessionid 12. With no keys sessionid stays 0 and getJSONArray("0")
				// below throws.
				Iterator<String> list = files.keys();
				while(list.hasNext()){
					String key = list.next();
					int sessionNumber = Integer.parseInt(key);
					if (sessionNumber > sessionid){
						//Laden der ID
						sessionid = sessionNumber;
					}
				}
				try {
					int time = 0;
					int recordID = 0;

					JSONArray f = files.getJSONArray(Integer.toString(sessionid));
					// For times "100", "250" and "180" recordID ends as 1; ties keep the earlier
					// record because the comparison is strict, and an empty array makes
					// getJSONObject(0) below throw.
					for(int i = 0; i < f.length(); i++){
						JSONObject jo = f.getJSONObject(i);
						int newTime = Integer.parseInt(jo.getString("time"));
						if (newTime > time){
							time = newTime;
							recordID = i;
						}
					}
					// The request is session, slash and time, followed by a quote and a newline,
					// the same ending the handler appends to explicit commands; the example above
					// gives 12/250 with that ending.
					data = reader.readOut(""+sessionid+"/"+f.getJSONObject(recordID).getString("time")+"\"\n");
				} catch (JSONException e) {
					// A session list or record that cannot be read is a device error, not a result.
					throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
				}
				// Replacing null with an empty object means the client gets a JSONObject on this
				// path.
				if(data == null) data=new JSONObject();
			}
			else {
				// An explicit command is sent as given, so the caller must already include the
				// quote and newline ending.
				data=reader.readOut(command);
			}
			Message msg = Message.obtain();
			msg.what = IRProtocolConnection.CLIENT_MESSAGE_FINISHED_JSON;
			msg.obj = data;
			sendMessage(msg);
		} catch (IRJSONException j) {
			Message msg = Message.obtain();
			msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
			if(j.getTyp()==IRJSONException.TYP_JSON_LICENCE) {
				// Keine Daten vorhanden
				msg.arg1 = IRProtocolConnection.ERROR_JSON_LICENCE;
			} else {
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_UNKNOWN;
			}
			sendMessage(msg);
		} catch(IRException i) {
			Log.e(TAG, "transceive: "+i.getMessage());
			if(i.getTyp()==IRException.TYP_UNKOWN_DEVICE) {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_UNKNOWN;
				sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				msg.arg1 = IRProtocolConnection.ERROR_DEVICE_ERROR;
				sendMessage(msg);
			}
		}
	}


	/**
	 * Schickt die Nachricht an den Activity
	 * @param msg
	 */
	private void sendMessage(Message msg)
	{
		// Replies are dropped silently while no client messenger is set; a client that can no
		// longer be reached only causes a log entry.
		if (msg == null)
			return;
		if (clientMessenger != null) {
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e1) {
				Log.e(TAG, "send message to client", e1);
			}
		}
	}
	
	/**
	 * Zum setzten des Arbeitszustand
	 * @param state
	 */
	private synchronized void setWorking(boolean state)
	{
		working = state;
	}
	
	/**
	 * Read from outside the service thread; the flag stays true from the start of a handled
	 * command until the queue next becomes idle.
	 */
	protected synchronized boolean isWorking() {
		return working;
	}
	
    protected class ServiceThread extends Thread {
        public ServiceThread()
        {
            super("IRProtocolService");
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            Looper.prepare();
            // Wenn die Queue leer ist, arbeitet der Service nicht mehr
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    setWorking(false);
                    // Returning true keeps the idle handler registered, so the flag is cleared
                    // every time the queue drains, not only the first time.
                    return true;
                }
            });
            
            //Handler fuer die Message Queue
            handler = new ServiceHandler(IRProtocolService.this);
            
            //Endlosschleife starten
            Looper.loop();
        }
    }
	
    /**
     * Handelt die Auftraege im Service ab
     */
    private static class ServiceHandler extends Handler {
    	/**
    	 * A weak reference keeps the queued handler from holding the service in memory; if the
    	 * service has been collected, later messages are ignored.
    	 */
    	private final WeakReference<IRProtocolService> service; 
    	
        public ServiceHandler(IRProtocolService service) {
        	this.service = new WeakReference<IRProtocolService>(service);
        }

        // Verarbeitet die Kommandos im Service-Thread
        @Override
        public void handleMessage(Message msg) {
			IRProtocolService currentService = service.get();
			if (currentService == null) {
				return;
			}
			currentService.setWorking(true);
			// Without streams from setStreams nothing can be read; the client gets ERROR_NO_STREAMS.
			if (currentService.irCommand == null) {
				Message error = Message.obtain();
				error.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
				error.arg1 = IRProtocolConnection.ERROR_NO_STREAMS;
				currentService.sendMessage(error);
				return;
			}
            
            // Message codes not listed here fall through the switch and produce no reply.
            switch(msg.what) {
            	case IRProtocolConnection.SERVICE_MESSAGE_READOUT_EBTM: currentService.readInFile();
            		break;
            	case IRProtocolConnection.SERVICE_MESSAGE_READOUT_JSON: currentService.readInJSON(msg.arg1);
            		break;
            	// The list request takes the same empty-command path as a latest-measurement read,
            	// so it also returns the newest record rather than the session list.
            	case IRProtocolConnection.SERVICE_MESSAGE_READOUT_NGP_JSON_LIST: currentService.readInNewJSON("");
            		break;
            	case IRProtocolConnection.SERVICE_MESSAGE_READOUT_NGP_JSON_MEAS: {
                        // obj must be non-null; the strings "0" and "-1" both select the newest
                        // measurement, and any other value becomes a command by appending a quote
                        // and a newline.
                        if(msg.obj.equals("0"))currentService.readInNewJSON("");
                        else if(msg.obj.equals("-1"))currentService.readInNewJSON("");
                        else currentService.readInNewJSON(""+msg.obj+"\"\n");
					}
                	break;
            }
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Quitting the looper discards commands that are still queued, so they get no reply.
	 */
	@Override
	public void onDestroy() {
		// The service thread ends with the service; the next onCreate starts a new one.
		if (handler != null)
			handler.getLooper().quit();
		super.onDestroy();
	}
	
	/**
	 * Verbidungsverluste
	 */
	@Override
	public void onIRConnectionLost() {
		// Called by the command layer through the listener passed in setStreams; this method only
		// forwards ERROR_CONNECTION_LOST and does not itself stop the running read.
		Message msg = Message.obtain();
		msg.what = IRProtocolConnection.CLIENT_MESSAGE_ERROR;
		msg.arg1 = IRProtocolConnection.ERROR_CONNECTION_LOST;
		sendMessage(msg);
	}

	@Override
	public void onIRProgressChange(int fortschritt) {
    	Message msg = Message.obtain();
    	msg.what = IRProtocolConnection.CLIENT_MESSAGE_PROGRESS;
    	// The value goes unchanged into arg1, including the -1 that the read methods send at their
    	// start.
    	msg.arg1 = fortschritt;
		sendMessage(msg);
	}
}
