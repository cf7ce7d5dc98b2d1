/*
 * Reads a device's serial number, software version and four memory addresses through
 * IRCommand.readRAM, trying bank 15 first and bank 7 second. identify must run before the getters,
 * which otherwise return null or 0. It keeps the values of the first bank whose serial number and
 * version are both valid text, decodes the addresses from that bank and sets a fixed EPROM range
 * for it. A device that matches neither bank, or whose RAM start is not below its RAM end, is
 * reported as unknown.
 */
package de.pridevo.ir.protocol.implementation;

public class IRIdentify {
	private static final String TAG = IRIdentify.class.getCanonicalName();
	private long addressRAMstart;
	private long addressRAMend;
	private long addressHeader;
	private long addressMeasuring;
	private long addressEpromStart;
	private long addressEpromEnd;
	private String serialnumber;
	private String softwareversion;
	private IRCommand irCommand;

	public IRIdentify(IRCommand irCommand) {
		this.irCommand = irCommand;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public String getSoftwareversion() {
		return softwareversion;
	}

	public long getAddressRAMstart() {
		return addressRAMstart;
	}

	public long getAddressRAMend() {
		return addressRAMend;
	}

	public long getAddressHeader() {
		return addressHeader;
	}

	public long getAddressMeasuring() {
		return addressMeasuring;
	}

	public long getEpromStart() {
		return addressEpromStart;
	}

	public long getEpromEnd() {
		return addressEpromEnd;
	}

	public void identify() throws IRException {
		// All four reads run before any check, so a failed read in either bank ends identify with
		// its IRException even when the other bank would be valid.
		byte[] softwareversion15, softwareversion7, serialnumber15, serialnumber7;
		// serial number and software version, read from both memory banks

		serialnumber15 = irCommand.readRAM((byte) 15, (byte) -18, (byte) 0, (byte) 8);

		serialnumber7 = irCommand.readRAM((byte) 7, (byte) -18, (byte) 0, (byte) 8);

		softwareversion15 = irCommand.readRAM((byte) 15, (byte) -9, (byte) 0, (byte) 8);
		softwareversion7 = irCommand.readRAM((byte) 7, (byte) -9, (byte) 0, (byte) 8);

		// Bank 15 wins when both banks hold valid text.
		if (isValid(serialnumber15) && isValid(softwareversion15)) {
			// isValid lets through only ASCII bytes, which decode to the same text under the
			// platform default charset.
			serialnumber = new String(serialnumber15);
			softwareversion = new String(softwareversion15);
			byte[] result3 = irCommand.readRAM((byte) 15, (byte) -66, (byte) 0, (byte) 4);
			byte[] result4 = irCommand.readRAM((byte) 15, (byte) -62, (byte) 0, (byte) 4);
			// Each 4-byte reply is passed to decodeAddressRAM as bytes 2, 3 and 1 in that order;
			// byte 0 is not used.
			addressRAMstart = irCommand.decodeAddressRAM(result3[2], result3[3], result3[1]);
			addressRAMend = irCommand.decodeAddressRAM(result4[2], result4[3], result4[1]);
			result3 = irCommand.readRAM((byte) 15, (byte) -23, (byte) 0, (byte) 4);
			result4 = irCommand.readRAM((byte) 15, (byte) -27, (byte) 0, (byte) 4);
			addressHeader = irCommand.decodeAddressRAM(result3[2], result3[3], result3[1]);
			addressMeasuring = irCommand.decodeAddressRAM(result4[2], result4[3], result4[1]);
			// Bank 15 devices get an EPROM range of 0 to 65535.
			addressEpromStart = 0;
			addressEpromEnd = 65535;
		} else if (isValid(serialnumber7) && isValid(softwareversion7)) {
			serialnumber = new String(serialnumber7);
			softwareversion = new String(softwareversion7);
			byte[] result3 = irCommand.readRAM((byte) 7, (byte) -66, (byte) 0, (byte) 4);
			byte[] result4 = irCommand.readRAM((byte) 7, (byte) -62, (byte) 0, (byte) 4);
			addressRAMstart = irCommand.decodeAddressRAM(result3[2], result3[3], result3[1]);
			addressRAMend = irCommand.decodeAddressRAM(result4[2], result4[3], result4[1]);
			result3 = irCommand.readRAM((byte) 7, (byte) -23, (byte) 0, (byte) 4);
			result4 = irCommand.readRAM((byte) 7, (byte) -27, (byte) 0, (byte) 4);
			addressHeader = irCommand.decodeAddressRAM(result3[2], result3[3], result3[1]);
			addressMeasuring = irCommand.decodeAddressRAM(result4[2], result4[3], result4[1]);
			addressEpromStart = 0;
			// Bank 7 devices get half of that range, 0 to 32767.
			addressEpromEnd = 32767;
		} else {
			throw new IRException(IRException.TYP_UNKOWN_DEVICE);
		}
		// This check applies to either bank; an empty or inverted RAM range counts as an unknown
		// device.
		if (addressRAMstart >= addressRAMend)
			throw new IRException(IRException.TYP_UNKOWN_DEVICE);
	}

	/**
	 * Accepts only digits, uppercase A to Z and space, so "AB 12" passes and "ab" fails; an empty
	 * array passes.
	 */
	private boolean isValid(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			int a = (data[i] & 0xff);
			if (!isNumber(a) && !isBigChar(a))
				return false;
		}
		return true;
	}

	private boolean isBigChar(int a) {
		if (((a >= 65) && (a <= 90)) || (a == 32))
			return true;
		return false;
	}

	private boolean isNumber(int a) {
		if ((a >= 48) && (a <= 57))
			return true;
		return false;
	}
}
