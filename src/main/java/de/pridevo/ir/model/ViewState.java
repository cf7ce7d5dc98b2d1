package de.pridevo.ir.model;

import de.pridevo.ir.device.DeviceState;
import de.pridevo.model.AbstractModel;

import java.io.Serializable;

/**
 * Die Activity kann mittels dieses Models vom Service mit Informationen
 * versorgt werden. Das Model ist {@link Serializable} und kann daher
 * problemlos in Bundles abgelegt und hochgereicht werden.
 *
 * Das Model soll vorrangig die Anzeige von Nachrichten, Zustaenden und
 * Status-Informationen erledigen.
 */
public class ViewState extends AbstractModel<ViewState> implements Serializable {

	private static final String TAG = "de.pridevo.ir.model.ViewState"; //$NON-NLS-1$
	/**
	 * A non-null deviceState is serialized along, so its class must be Serializable too.
	 */
	private static final long serialVersionUID = 2190008829068150426L;

	private static final int STATE_UNCONNECTED = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private int connectionState = STATE_UNCONNECTED;
	private String deviceName = null;
	private String deviceAddress = null;
	private String statusMessage = null;
	private String errorMessage = null;
	/**
	 * -1 is the value set whenever a connection is started or dropped.
	 */
	private int progress = -1;
	private DeviceState deviceState = null;

	/**
	 * The state setters notify only on a real change. Unconnected and connecting clear progress
	 * and deviceState, while connected keeps both.
	 */
	public void setStateUnconnected() {
		if (connectionState != STATE_UNCONNECTED) {
			connectionState = STATE_UNCONNECTED;
			progress = -1;
			deviceState = null;

			notifyObservers(this);
		}
	}

	public void setStateConnecting() {
		if (connectionState != STATE_CONNECTING) {
			connectionState = STATE_CONNECTING;
			progress = -1;
			deviceState = null;

			notifyObservers(this);
		}
	}

	public void setStateConnected() {
		if (connectionState != STATE_CONNECTED) {
			connectionState = STATE_CONNECTED;
			notifyObservers(this);
		}
	}

	public boolean isStateUnconnected() {
		return (connectionState == STATE_UNCONNECTED);
	}

	public boolean isStateConnecting() {
		return (connectionState == STATE_CONNECTING);
	}

	public boolean isStateConnected() {
		return (connectionState == STATE_CONNECTED);
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * This setter and the ones below notify on every call, even when the value is unchanged.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		notifyObservers(this);
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
		notifyObservers(this);
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
		notifyObservers(this);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		notifyObservers(this);
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		notifyObservers(this);
	}

	/**
	 * Setzt die errorMessage auf null! Wenn diese Funktion also
	 * einmal einen String gesetzt zurueckgegeben hat, liefert
	 * der naechste Aufruf null.
	 */
	public String getErrorMessage() {
		// Read-once: the first caller consumes the message. With several observers, only the first
		// one to ask gets it.
		String message = errorMessage;
		errorMessage = null;

		return message;
	}

	/**
	 * Setzt die Fehlermeldung und benachrichtigt die Observer.
	 * Siehe auch {@link #getErrorMessage()}
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		notifyObservers(this);
	}

	@Override
	public ViewState clone() {
		// consume copies field by field, so the clone shares the same deviceState object and also
		// carries any pending error message.
		ViewState clone = new ViewState();
		clone.consume(this);
		return clone;
	}

	@Override
	public boolean validate() {
		// Alle Daten sind in Ordnung
		return true;
	}

	@Override
	public void consume(ViewState model) {
		connectionState = model.connectionState;
		deviceName = model.deviceName;
		deviceAddress = model.deviceAddress;
		statusMessage = model.statusMessage;
		// A pending error is copied without being consumed and stays readable from both models.
		errorMessage = model.errorMessage;
		progress = model.progress;
		deviceState = model.deviceState;

		notifyObservers(this);
	}

	@Override
	public String toString() {
		String dbg = "Connection: " + connectionState //$NON-NLS-1$
			+ "\nDeviceName: " + deviceName //$NON-NLS-1$
			+ "\nDeviceAddress: " + deviceAddress //$NON-NLS-1$
			+ "\nStatusMessage: " + statusMessage //$NON-NLS-1$
			+ "\nErrorMessage: " + errorMessage //$NON-NLS-1$
			+ "\nProgress: " + progress; //$NON-NLS-1$

		if (getDeviceState() != null) {
			dbg += "\nSOC: " + getDeviceState().getSoc(); //$NON-NLS-1$
		}

		return dbg;
	}
}
