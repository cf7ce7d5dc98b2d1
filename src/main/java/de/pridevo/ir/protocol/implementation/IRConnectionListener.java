package de.pridevo.ir.protocol.implementation;

/**
 * Zur Benachrichtigung ueber den Zustand des IR Bus
 */
public interface IRConnectionListener {
	
	/**
	 * Wenn die Verbindung verloren wurde
	 */
	void onIRConnectionLost();
	
	/**
	 * Wenn sich der Fortschritt aendert
	 */
	void onIRProgressChange(int fortschritt);
}
