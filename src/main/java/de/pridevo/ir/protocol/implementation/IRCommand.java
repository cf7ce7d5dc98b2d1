package de.pridevo.ir.protocol.implementation;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kommandos fuer den IR Bus
 * 
 */
public class IRCommand extends IRFrame
{
	private final static String TAG = IRCommand.class.getName();
	
    // Kommando zum Lesen aus dem RAM
    private final static byte COMMAND_READ_RAM = 0x14;
 
    private final static byte COMMAND_READ_EPROM = 0x02;
 
	private final static byte COMMAND_JSON = 50;
	private final static byte COMMAND_JSON_SUB_DEVICEINFO = 0;
	private final static byte COMMAND_JSON_SUB_MEASUREMENT = 1;
	private final static byte COMMAND_JSON_SUB_RESULTFIELD = 2;
	
    // Device specific constants.
    private final static int BLOCK_LEN = 245;	

    /**
     * Konstruktor
     * @param reader
     * @param writer
     */
    public IRCommand(IRConnectionListener listener, InputStream reader, OutputStream writer) throws IRException
    {
        super(listener, reader, writer);
    }
    
    /**
     * Sendet einen leeren Frame (Reset) und wartet
     */
    public void baudReset() throws IRException
    {
        transceivePlain(new byte[] {});
        try 
        {
            Thread.sleep(1000);
        } 
        catch (InterruptedException e)
        {
        	throw new IRException(IRException.TYP_INTERRUPTED);
        }
    }
    
    public enum Baud {
    	BAUD_9600,BAUD_38400,BAUD_57600
    }
	
    /**
     * Baud im Geraet umschalten und Reset
     */
    public void baudSwitch(Baud baud) throws IRException
    {
        try
        {
        	
        	byte baudrate=0;
        	if(baud==Baud.BAUD_38400) baudrate=(byte) 0xfe;
        	else if (baud==Baud.BAUD_57600) baudrate=(byte) 0xfd;
        	
            transceive((byte) 27, new byte[] {baudrate});

            Log.i(TAG, "Baudrate im Geraet umgestellt"); 

            try 
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            	throw new IRException(IRException.TYP_INTERRUPTED);
            }     

            //Reset
            transceivePlain(new byte[] {});
            
            try 
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            	throw new IRException(IRException.TYP_INTERRUPTED);
            }
                    
        
            Log.i(TAG, "Baudrate im EBTM umgestellt");
        }
        catch(IRException e)
        {
            Log.i(TAG, "switchBaud: "+e.getMessage());
            throw e;
        }
    }
        
    public byte[] readRAM(long addr,int bufferSize) throws IRException
    {
    	return readRAM((byte) (0xff & (addr >> 8)),        // address
                (byte) (0xff & (addr)),                    // address
                (byte) (0xff & (addr >> 16)),            // address_bank
                (byte) (bufferSize));                    // length
    }

    /**
     * Read data from ram as byte array.
     */
    public byte[] readRAM(byte address_med, byte address_lo, byte address_bank,
            byte length) throws IRException
    {
        return transceive(COMMAND_READ_RAM, new byte[] {
        		address_lo,        // address
                address_med,    // address
                address_bank,    // address_bank
                length,        // length
        });
    }
    
    /**
     * Read data from EPROM as byte array.
     */
    public byte readEPROM(byte address_lo, byte address_med, byte address_bank) throws IRException
    {
        return transceive(COMMAND_READ_EPROM, new byte[] {
                address_bank,    // address_bank
                address_med,    // address
                address_lo,        // address
        })[0];
    }
    
    /**
     * Holt die Geraeteinformationen und liest dann diese aus dem RAM aus
     * @return JSON
     * @throws IRException
     * @throws IRJSONException
     */
    public JSONObject getJSONDeviceInfo() throws IRException, IRJSONException {
    	byte data[]=transceive(COMMAND_JSON, new byte[]{}); 
    	if(data[0]!=0)throw new IRJSONException(data[0]);
    	
    	long startAddr=decodeAddressRAM(data[2], data[3], data[1]);
    	int size=decodeSize(data[5], data[4]);

    	JSONObject json;
		try {
	    	json = new JSONObject(readString(startAddr,size));
		} catch (IOException e) {
			throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
		} catch (JSONException e) {
			throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
		}
    	return json;
    }
    
    /**
     * Holt sich das JSONObject ueber ein Kommando und liest dann diese aus dem RAM aus
     */
    public JSONObject getJSONMeasurement(int number) throws IRException, IRJSONException 
    {
    	//Subkommando und Nummer der Messung
    	byte data[]=transceive(COMMAND_JSON, new byte[]{COMMAND_JSON_SUB_MEASUREMENT,
    			(byte) (0xff & (number >> 8)), (byte) (0xff & (number))}); 
    	if(data[0]!=0)throw new IRJSONException(data[0]);
    	
    	long startAddr=decodeAddressRAM(data[2], data[3], data[1]);
    	int size=decodeSize(data[5], data[4]);
    	
    	JSONObject json;
		try {
			json = new JSONObject(readString(startAddr,size));
		} catch (IOException e) {
			throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
		} catch (JSONException e) {
			throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
		}
		return json;
    }
    
    /**
     * Holt sich die Resultfields ueber Kommandos und liest diese dann aus dem RAM
     * @param resultfield
     * @return
     * @throws IRException
     * @throws IRJSONException
     */
    public JSONObject getJSONResultfields(int resultfield) throws IRException, IRJSONException
    {
    	//Buffer
    	byte send[]=new byte[4];
    	
    	//Erstes Byte ist das Subkommando
    	send[0]=COMMAND_JSON_SUB_RESULTFIELD;
    	
    	//Auswahl der ResultfieldID
    	send[1]=(byte) (0xff & (resultfield >> 8));
    	send[2]=(byte) (0xff & (resultfield));
   		int selected=0,size=send.length;
		JSONObject json=new JSONObject();
    	do{	
    		//Auswahl Eintrag auf dem ausgelesen werden soll
    		size=send.length-1;
    		send[size]=(byte) (selected & 0xFF);
    		
    		byte data[]=transceive(COMMAND_JSON, send);
    		if(data[0]!=0)throw new IRJSONException(data[0]);
    		    	
    		long startAddr=decodeAddressRAM(data[2], data[3], data[1]);
        	int dsize=decodeSize(data[5], data[4]);
        	
        	JSONObject read;
			try {
	        	read = new JSONObject(readString(startAddr,dsize));
			} catch (IOException e) {
				throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
			} catch (JSONException e) {
				throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
			}
			size=read.length();
			if(size==0) {
				break;
			}
			
			selected +=size;
			
			Iterator<String> i=read.keys();
			while(i.hasNext()) {
				String key=i.next();
				try {
					json.put(key, read.get(key));
				} catch (JSONException e) {
					throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
				}
			}

    	}while(size!=0);
		
		return json;
    }
    
    /**
     * Liest einen ganzen String aus dem RAM aus
     * @param startAddr
     * @param size
     * @return
     * @throws IOException 
     */
    private String readString(long startAddr,int size) throws IRException, IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
        int bytesToRead;
        long addressLong = startAddr;

        do {
            // Compute the next packet size.
            bytesToRead = (int) Math.min(BLOCK_LEN, (startAddr + size) - addressLong);

            if (bytesToRead <= 0)
                break;
            
            // Read the data.
            bos.write(readRAM(addressLong, bytesToRead));
            addressLong += bytesToRead;
        } while (true);
        return bos.toString("UTF-8");
    }
        
    /**
     * Decodiert die Messdatenlaenge aus dem Frame
     * @param lo
     * @param hi
     * @return
     */
    private int decodeSize(byte lo,byte hi)
    {
    	long dsize=0l;
    	dsize+=(0xff&lo);
    	dsize+=(0xff&hi)*(256l);
    	return (int)(dsize);
    }
    
    /**
     * Berechnet eine Adresse aus Mid-, Low- und High-Byte
     * @param midb
     * @param lowb
     * @param highb
     * @return
     */
    public long decodeAddressRAM(byte midb,byte lowb, byte highb)
    {
    	long addr=0l;
    	addr+=(0xff&lowb);
        addr+=(0xff&midb)*256l;
        addr+=(0xff&highb)*256l*256l;
        return addr;
    }
}
