package de.pridevo.ir.protocol.implementation;

import android.util.Log;

public class IRException extends Exception 
{
	private final static String TAG = IRException.class.getName();
	private static final long serialVersionUID = -6046174010974107706L;
	
	/**
	 * Ein unbekannter Fehler
	 */
	public final static int TYP_GENEREL = 0;
	
	/**
	 * Verbindungsfehler mit dem IR Adapter
	 */
	public final static int TYP_CONNECTION_LOST = 1;
	

	/**
	 * Geraet meldet eine falsche Framelaenge
	 */
	public final static int TYP_DEVICE_FRAME_LENGTH = 2;
	
	/**
	 * Geraet meldet einen Timeout
	 */
	public final static int TYP_DEVICE_TIMEOUT = 3;
	
	/**
	 * Geraet meldet eine falsche Checksumme
	 */
	public final static int TYP_DEVICE_CHECKSUM = 4;
	
	/**
	 * Nicht die Anzahl an Bytes gesendet die angekuendigt wurde
	 */
	public final static int TYP_DEVICE_BLOCK_LENGTH = 5;
	
	/**
	 * Lesefehler: Timeout
	 */
	public final static int TYP_READ_TIMEOUT = 6;
	
	/**
	 * Lesefehler: Checksumme
	 */
	public final static int TYP_READ_CHECKSUM = 7;
	
	/**
	 * Lesefehler: Anderes Kommando
	 */
	public final static int TYP_READ_DIFFERENT_COMMAND = 8;
	
	/**
	 * Lesefehler: Falsche Framelaenge
	 */
	public final static int TYP_READ_WRONG_LENGTH = 9;
	
	/**
	 * Unbekanntes Geraet
	 */
	public final static int TYP_UNKOWN_DEVICE = 10;
	
	/**
	 * Interrupted
	 */
	public final static int TYP_INTERRUPTED = 11;
	
	private int typ;
	
	
	public IRException(int typ)
	{
		this.typ=typ;
	}
	
	public IRException(byte err)
	{
		int u_err=0xff&err;
		
		if((u_err&1)==1)
			typ=TYP_DEVICE_FRAME_LENGTH;
		if((u_err&2)==2)
			typ=TYP_DEVICE_TIMEOUT;
		if((u_err&4)==4)
			typ=TYP_DEVICE_BLOCK_LENGTH;
		if((u_err&8)==8)
			typ=TYP_DEVICE_CHECKSUM;
		if(typ==0)
			Log.i(TAG, "irError: "+IRFrame.byteToHexString(err));
	}
	
	public int getTyp()
	{
		return typ;
	}
	
	@Override
	public String getMessage() 
	{
		switch(typ)
		{
			case TYP_CONNECTION_LOST:
				//Verbindung zum IR Adapter verloren
				return "Verbindung zum IR Adapter verloren";
			case TYP_DEVICE_CHECKSUM:
				//Geraet meldet eine falsche Checksumme
				return "Gerät meldet eine falsche Checksumme";
			case TYP_DEVICE_FRAME_LENGTH:
				//Geraet meldet eine falsche Framelaenge
				return "Gerät meldet eine falsche Framelänge";
			case TYP_DEVICE_TIMEOUT:
				//Geraet hat einen timeout
				return "Gerät meldet einen Timeout";
			case TYP_DEVICE_BLOCK_LENGTH:
				//Geraet hat weniger Daten bekommen als angekuendigt
				return "Gerät hat nicht die Anzahl an Daten bekommen die angekündigt wurden";
			case TYP_READ_TIMEOUT:
				//Timeout beim lesen
				return "Timeout beim lesen";
			case TYP_READ_WRONG_LENGTH:
				//Falsche Framelaenge beim lesen
				return "Die Länge des Frames kann nicht stimmen";
			case TYP_READ_CHECKSUM:
				//Checksumme beim lesen stimmt nicht ueberein
				return "Falsche Checksumme beim lesen";
			case TYP_READ_DIFFERENT_COMMAND:
				//Antwort enthaelt ein anderes Kommando
				return "Geräteanwort enthält eine falsches Kommando";
			case TYP_INTERRUPTED:
				return "Die Auslesung wurde unterbrochen";
		}
		return "Fehler bei der IR Kommunikaiton";
	}
}
