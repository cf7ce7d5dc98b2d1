/*
 * Carries a numeric type that the service's file readout maps to replies: both no-measurement
 * types become an empty result and the file-access type becomes an error code. getMessage turns
 * the type into a fixed German text.
 */
package de.pridevo.ir.protocol.implementation;

public class DeviceException extends Exception {
	private static final long serialVersionUID = 6884350886970360918L;

	/**
	 * Allgemeiner Fehler
	 */
	public final static int TYP_GENEREL = 0;
	
	/**
	 * Keine Messungen vorhanden
	 */
	public final static int TYP_MEASUREMENTS_NON = 1;
	
	/**
	 * Keine neuen Messungen
	 */
	public final static int TYP_MEASUREMENTS_NON_NEW = 2;
	
	/**
	 * Fehler beim Zugriff auf die Datei
	 */
	public final static int TYP_FILEACCESS = 3;
	
	private int typ;
	
	/**
	 * Without an argument the type is TYP_GENEREL.
	 */
	public DeviceException() {
		this.typ=TYP_GENEREL;
	}
	
	public DeviceException(int typ) {
		this.typ=typ;
	}
	
	public int getTyp() {
		return typ;
	}

	@Override
	public String getMessage() {
		switch(typ) {
			case TYP_GENEREL:
				return "Allgemeiner Fehler!";
			case TYP_MEASUREMENTS_NON:
				return "Keine Messungen vorhanden!";
			case TYP_MEASUREMENTS_NON_NEW:
				return "Keine neuen Messungen vorhanden!";
			case TYP_FILEACCESS:
				return "Fehler beim Zugriff auf die Dateien!";
			// Reached for any type value the int constructor accepts beyond the four constants.
			default:
				return "Fehler beim auslesen des Geraetes";
		}
	}
}
