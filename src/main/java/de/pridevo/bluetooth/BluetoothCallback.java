package de.pridevo.bluetooth;

/**
 * Callback für Bluetooth Events.
 *
 */
public interface BluetoothCallback {

	/**
	 * Wird aufgerufen, wenn der Bluetooth Service gebunden wurde.
	 */
	public void onBluetoothBind();	
	
	
	/**
	 * Wird aufgerufen, wenn Bluetooth deaktiviert wurde.
	 */
	public void onBluetoothDisabled();
	
	
	/**
	 * Wird aufgerufen, wenn Bluetooth aktiviert wurde.
	 */
	public void onBluetoothEnabled();
	
	
	/**
	 * Wird aufgerufen, wenn ein Bluetooth-Fehler aufgetreten ist.
	 * @param errorCode Der Fehlercode (siehe {@link BluetoothConnection BluetoothConnection#ERROR_* ERROR_*}).
	 */
	public void onBluetoothError(int errorCode);
	
	
	/**
	 * Wird aufgerufen, wenn sich Bluetooth mit einem Gerät verbindet.
	 */
	public void onBluetoothConnecting();
	
	
	/**
	 * Wird aufgerufen, wenn sich Bluetooth mit einem Gerät verbunden hat.
	 * @param deviceName Der Name des verbundenen Geräts.
	 * @param deviceAddress Die Adresse des verbundenen Geräts.
	 */
	public void onBluetoothConnected(String deviceName, String deviceAddress);
	
	
	/**
	 * Wird aufgerufen, wenn die Verbindung getrennt ist.
	 */
	public void onBluetoothUnconnected();
}
