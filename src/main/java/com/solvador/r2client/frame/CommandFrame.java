package com.solvador.r2client.frame;

import com.solvador.command.nfc.util.ByteConverter;

/**
 * Command frame of the R2 client.
 * 
 * The frame starts with four data bytes followed by the four bytes of the
 * payload length. Payloads A and B, each preceded by its two-byte length,
 * are appended when they are set.
 */
public final class CommandFrame {
	private byte protocolVersion;
	private byte sequence;
	private byte command;
	private byte dataD;
	private byte dataE;
	private byte dataF;
	private byte dataG;
	
	private int payloadLength;
	
	private byte[] lengthBytesA;
	private byte[] payloadA;
	private byte[] lengthBytesB;
	private byte[] payloadB;
	
	/**
	 * Only the first three bytes are read. dataD to dataF stay zero.
	 */
	public CommandFrame(byte[] serialBuffer) {
		this.protocolVersion = 0;
		this.sequence = 0;
		this.command = 0;
		this.dataD = 0;
		this.dataE = 0;
		this.dataF = 0;
		this.dataG = 0;
		
		this.payloadLength = 0;
		
		// These two-byte defaults are overwritten when a payload is set.
		this.lengthBytesA = new byte[2];
		this.payloadA = null;
		this.lengthBytesB = new byte[2];
		this.payloadB = null;
		
		// A buffer shorter than three bytes leaves all flags zero, because clearFlags undoes any
		// partial read.
		try {
			this.protocolVersion = serialBuffer[0];
			this.sequence = serialBuffer[1];
            this.command = serialBuffer[2];
            // dataG copies command only here, and it becomes the fourth byte that toBytes writes.
            this.dataG = this.command;
		}
		catch(Exception exc) {
			this.clearFlags();
		}
	}
	
	private void clearFlags() {
		this.protocolVersion = 0;
		this.sequence = 0;
		this.command = 0;
	}
	
	private byte getProtocolVersion() {
		return this.protocolVersion;
	}
	
	private void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	private byte getSequence() {
		return this.sequence;
	}
	
	private void setSequence(byte sequence) {
		this.sequence = sequence;
	}
	
	private byte getCommand() {
		return this.command;
	}
	
	private void setCommand(byte command) {
		this.command = command;
	}
	
	private byte getDataD() {
		return this.dataD;
	}
	
	private void setDataD(byte dataD) {
		this.dataD = dataD;
	}
	
	private byte getDataE() {
		return this.dataE;
	}
	
	private void setDataE(byte dataE) {
		this.dataE = dataE;
	}
	
	private byte getDataF() {
		return this.dataF;
	}
	
	private void setDataF(byte dataF) {
		this.dataF = dataF;
	}
	
	private byte getDataG() {
		return this.dataG;
	}
	
	private void setDataG(byte dataG) {
		this.dataG = dataG;
	}
	
	private int getPayloadLength() {
		return this.payloadLength;
	}
	
	public final void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}
	
	private byte[] getLengthBytesA() {
		return this.lengthBytesA;
	}
	
	private byte[] getPayloadA() {
		return this.payloadA;
	}
	
	private void setPayloadA(String payloadA) {
		this.payloadA = ByteConverter.stringToBytes(payloadA);
		this.lengthBytesA = ByteConverter.shortToBytes((short) this.payloadA.length);
	}
	
	private byte[] getLengthBytesB() {
		return this.lengthBytesB;
	}
	
	private byte[] getPayloadB() {
		return this.payloadB;
	}
	
	private void setPayloadB(String payloadB) {
		this.payloadB = ByteConverter.stringToBytes(payloadB);
		this.lengthBytesB = ByteConverter.shortToBytes((short) this.payloadB.length);
	}
	
	/**
	 * Builds the command frame: the four data bytes, the payload length and,
	 * where set, payload A and payload B, each preceded by its length,
	 * concatenated inside a byte array.
	 */
	public final byte[] toBytes() {
		byte[] bytes = new byte[8];
		// set data flags
		bytes[0] = this.dataD;
		bytes[1] = this.dataE;
		bytes[2] = this.dataF;
		bytes[3] = this.dataG;
		// convert payload length as integer
		byte[] lengthBytesI = ByteConverter.intToBytes(this.payloadLength);
		// set flags corresponding to payload length
		bytes[4] = lengthBytesI[0];
		bytes[5] = lengthBytesI[1];
		bytes[6] = lengthBytesI[2];
		bytes[7] = lengthBytesI[3];
		// concatenate with default payload A and payload B if those are set
		if (this.payloadA != null && this.payloadB != null) {
			byte[] command = new byte[8 + this.lengthBytesA.length + this.payloadA.length + this.lengthBytesB.length + this.payloadB.length];
			// copy the data flags items
			System.arraycopy(bytes, 0, command, 0, bytes.length);
			// append payload A length
			System.arraycopy(this.lengthBytesA, 0, command, bytes.length, this.lengthBytesA.length);
			// append payload A
			System.arraycopy(this.payloadA, 0, command, bytes.length + this.lengthBytesA.length, this.payloadA.length);
			// append payload B length
			System.arraycopy(this.lengthBytesB, 0, command, bytes.length + this.lengthBytesA.length + this.payloadA.length, this.lengthBytesB.length);
			// append payload B
			System.arraycopy(this.payloadB, 0, command, bytes.length + this.lengthBytesA.length + this.payloadA.length + this.lengthBytesB.length, this.payloadB.length);
			
			bytes = command;
		}
		// concatenate only with payload A length and payload A
		else if (this.payloadA != null && this.payloadB == null) {
			// With only A, a two-byte prefix and a 3-byte A give 8+2+3 = 13 bytes.
			byte[] command = new byte[8 + this.lengthBytesA.length + this.payloadA.length];
			// copy the data flags items
			System.arraycopy(bytes, 0, command, 0, bytes.length);
			// append payload A length
			System.arraycopy(this.lengthBytesA, 0, command, bytes.length, this.lengthBytesA.length);
			// append payload A
			System.arraycopy(this.payloadA, 0, command, bytes.length + this.lengthBytesA.length, this.payloadA.length);
			
			bytes = command;
		}
		else if (this.payloadA == null && this.payloadB != null) {
			byte[] command = new byte[8 + this.lengthBytesB.length + this.payloadB.length];
			// append payload B length
			System.arraycopy(this.lengthBytesB, 0, command, bytes.length, this.lengthBytesB.length);
			// append payload B
			System.arraycopy(this.payloadB, 0, command, bytes.length + this.lengthBytesB.length, this.payloadB.length);
			
			bytes = command;
		}
		
		// With neither payload set, only the 8 header bytes are returned.
		return bytes;
	}
}
