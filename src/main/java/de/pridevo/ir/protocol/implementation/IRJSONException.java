/*
 * Exception that carries an int type for JSON replies, maps device error bytes to types and maps
 * types to German messages.
 */
package de.pridevo.ir.protocol.implementation;

public class IRJSONException extends Exception {
	private static final long serialVersionUID = 2224020994689471472L;

	public final static int	TYP_JSON_INVALID = 0,
							TYP_JSON_LICENCE = 1,
							TYP_JSON_MEASUREMENT = 2,
							TYP_JSON_SUBCOMMAND = 3;
	
	private int typ;

	public IRJSONException(int typ) {
		this.typ = typ;
	}
	
	/**
	 * Maps -3, -2 and -1; any other byte leaves typ at 0, which is TYP_JSON_INVALID.
	 */
	public IRJSONException(byte typ) {
		if (typ == -3)
			this.typ = IRJSONException.TYP_JSON_LICENCE;
		if (typ == -2)
			this.typ = IRJSONException.TYP_JSON_MEASUREMENT;
		if (typ == -1)
			this.typ = IRJSONException.TYP_JSON_SUBCOMMAND;
	}

	public int getTyp() {
		return typ;
	}

	@Override
	public String getMessage() {
		String message = "Unbekannter Fehler";
		// TYP_JSON_SUBCOMMAND and unknown types fall through to the default "Unbekannter Fehler"
		// text.
		switch (typ) {
		case TYP_JSON_LICENCE:
			message = "Das Gerät hat keine JSON Lizenz";
			break;
		case TYP_JSON_MEASUREMENT:
			message = "Messung wurde nicht gefunden";
			break;
		case TYP_JSON_INVALID:
			message = "Es wurde kein gueltiges JSON-Format empfangen";
			break;
		default:
			break;
		}
		return message;
	}
}
