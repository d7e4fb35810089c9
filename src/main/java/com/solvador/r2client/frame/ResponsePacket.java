/*
 * Parses one response record from a byte buffer at fixed and length-driven offsets: type, subtype
 * and format in bytes 0 to 2, two stored 2-byte lengths at 3 and 5, flagD at 7, then three texts
 * each preceded by a 2-byte length, then an 8-byte timestamp. Byte order and text decoding are
 * left to ByteConverter. getCount reports the offset just past the timestamp. toBytes serializes
 * only the five flag bytes, of which parsing fills only flagH, from format.
 */
package com.solvador.r2client.frame;

import com.solvador.command.nfc.util.ByteConverter;

public final class ResponsePacket {
	/* common attributes */
	private byte type;
	private byte subtype;
	private byte format;
	/* A attributes */
	private short fieldALength;
	/* B attributes */
	private short fieldBLength;
	/**
	 * Single byte at offset 7, between the B length and the first text length.
	 */
	private byte flagD;
	/* text a attributes */
	private short fieldCLength;
	/**
	 * Starts as "" but becomes null if parsing fails, unlike textB and textC, which start null.
	 */
	private String textA;
	/* text b attributes */
	private short fieldDLength;
	private String textB;
	/* text c attributes */
	private short fieldELength;
	private String textC;
	/* long attribute (timestamp) */
	private long timestamp;
	/* count bytes processed */
	private int count;
	/**
	 * flagE, flagF, flagG and flagI are never assigned while parsing, so they stay 0 unless their
	 * setters are called.
	 */
	private byte flagE;
	private byte flagF;
	private byte flagG;
	private byte flagH;
	private byte flagI;
	
	public ResponsePacket(byte[] readBuffer) {
		// clear runtime variables needed for parsing
		this.type = 0;
		this.subtype = 0;
		this.format = 0;
		this.fieldALength = 0;
		this.fieldBLength = 0;
		this.flagD = 0;
		this.fieldCLength = 0;
		this.textA = "";
		this.fieldDLength = 0;
		this.textB = null;
		this.fieldELength = 0;
		this.textC = null;
		this.timestamp = 0;
		// capture common attributes
		this.type = readBuffer[0];
		// Read before the try, so a null buffer or one shorter than three bytes makes the
		// constructor itself throw instead of clearing the packet.
		this.subtype = readBuffer[1];
		this.format = readBuffer[2];
		// flagH mirrors format here only; a later setFormat does not update it.
		this.flagH = this.format;
		// parse read buffer
		try {
			// get a length
			byte[] shortBuffer = new byte[2];
			shortBuffer[0] = readBuffer[3];
			shortBuffer[1] = readBuffer[4];
			// Stored only: neither this length nor fieldBLength moves any later offset.
			this.fieldALength = ByteConverter.toShort(shortBuffer);
			// get b length
			shortBuffer = new byte[2];
			shortBuffer[0] = readBuffer[5];
			shortBuffer[1] = readBuffer[6];
			this.fieldBLength = ByteConverter.toShort(shortBuffer);
			// get d
			this.flagD = readBuffer[7];
			// get c length
			shortBuffer = new byte[2];
			shortBuffer[0] = readBuffer[8];
			shortBuffer[1] = readBuffer[9];
			// fieldCLength sizes textA, which starts at offset 10; a negative value makes the
			// array allocation throw and ends in clearPacket.
			this.fieldCLength = ByteConverter.toShort(shortBuffer);
			// get text value a
			byte[] bytesTextA = new byte[this.fieldCLength];
			for(int i = 0, j = 10; i < this.fieldCLength; ++i, ++j) {
				bytesTextA[i] = readBuffer[j];
			}
			this.textA = ByteConverter.bytesToString(bytesTextA);
			// get d length
			shortBuffer = new byte[2];
			// Each later offset adds the lengths of the texts before it: with C = 3, D = 0, E = 2,
			// textA is bytes 10 to 12, the D length 13 to 14, textB is empty, the E length 15 to
			// 16, textC 17 to 18, the timestamp 19 to 26 and count 27.
			shortBuffer[0] = readBuffer[10 + this.fieldCLength];
			shortBuffer[1] = readBuffer[11 + this.fieldCLength];
			this.fieldDLength = ByteConverter.toShort(shortBuffer);
			// get text value b
			byte[] bytesTextB = new byte[this.fieldDLength];
			for(int i = 0, j = 12 + this.fieldCLength; i < this.fieldDLength; ++i, ++j) {
				bytesTextB[i] = readBuffer[j];
			}
			this.textB = ByteConverter.bytesToString(bytesTextB);
			// get e length
			shortBuffer = new byte[2];
			shortBuffer[0] = readBuffer[12 + this.fieldCLength + this.fieldDLength];
			shortBuffer[1] = readBuffer[13 + this.fieldCLength + this.fieldDLength];
			this.fieldELength = ByteConverter.toShort(shortBuffer);
			// get text value c
			byte[] bytesTextC = new byte[this.fieldELength];
			for(int i = 0, j = 14 + this.fieldCLength + this.fieldDLength; i < this.fieldELength; ++i, ++j) {
				bytesTextC[i] = readBuffer[j];
			}
			this.textC = ByteConverter.bytesToString(bytesTextC);
			// get timestamp
			byte[] longBuffer = new byte[8];
			// Eight bytes starting at 14 plus the three text lengths; a buffer that ends earlier
			// throws and clears the packet.
			longBuffer[0] = readBuffer[14 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[1] = readBuffer[15 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[2] = readBuffer[16 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[3] = readBuffer[17 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[4] = readBuffer[18 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[5] = readBuffer[19 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[6] = readBuffer[20 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			longBuffer[7] = readBuffer[21 + this.fieldCLength + this.fieldDLength + this.fieldELength];
			this.timestamp = ByteConverter.bytesToLong(longBuffer);
			// save actual position in array for continue parsing if necessary
			this.count = 22 + this.fieldCLength + this.fieldDLength + this.fieldELength;
		} catch (Exception exc) {
			// Any out-of-range index resets the parsed fields; type, subtype, format and flagH
			// keep their values, and count stays 0.
			this.clearPacket();
		}
	}
	
	private void clearPacket() {
		this.fieldALength = 0;
		this.fieldBLength = 0;
		this.flagD = 0;
		this.fieldCLength = 0;
		this.textA = null;
		this.fieldDLength = 0;
		this.textB = null;
		this.fieldELength = 0;
		this.textC = null;
		this.timestamp = 0;
	}
	
	public final byte getType() {
		return this.type;
	}
	
	public final void setType(byte type) {
		this.type = type;
	}
	
	public final byte getSubtype() {
		return this.subtype;
	}
	
	public final void setSubtype(byte subtype) {
		this.subtype = subtype;
	}
	
	public final byte getFormat() {
		return this.format;
	}
	
	public final void setFormat(byte format) {
		this.format = format;
	}
	
	public final short getFieldALength() {
		return this.fieldALength;
	}
	
	public final void setFieldALength(short a) {
		this.fieldALength = a;
	}
	
	public final short getFieldBLength() {
		return this.fieldBLength;
	}
	
	public final void setFieldBLength(short b) {
		this.fieldBLength = b;
	}
	
	public final byte getFlagD() {
		return this.flagD;
	}
	
	public final void setFlagD(byte d) {
		this.flagD = d;
	}
	
	public final short getFieldCLength() {
		return this.fieldCLength;
	}
	
	public final void setFieldCLength(short c) {
		this.fieldCLength = c;
	}
	
	public final String getTextA() {
		return this.textA;
	}
	
	public final void setTextA(String text) {
		this.textA = text;
	}
	
	public final short getFieldDLength() {
		return this.fieldDLength;
	}
	
	public final void setFieldDLength(short d) {
		this.fieldDLength = d;
	}
	
	public final String getTextB() {
		return this.textB;
	}
	
	public final void setTextB(String text) {
		this.textB = text;
	}
	
	public final short getFieldELength() {
		return this.fieldELength;
	}
	
	public final void setFieldELength(short e) {
		this.fieldELength = e;
	}
	
	public final String getTextC() {
		return this.textC;
	}
	
	public final void setTextC(String text) {
		this.textC = text;
	}
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * Takes an int that is widened to long, so only values within int range can be set this way.
	 */
	public final void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public final byte getFlagE() {
		return this.flagE;
	}
	
	public final void setFlagE(byte e) {
		this.flagE = e;
	}
	
	public final byte getFlagF() {
		return this.flagF;
	}
	
	public final void setFlagF(byte f) {
		this.flagF = f;
	}
	
	public final byte getFlagG() {
		return this.flagG;
	}
	
	public final void setFlagG(byte g) {
		this.flagG = g;
	}
	
	public final byte getFlagH() {
		return this.flagH;
	}
	
	public final void setFlagH(byte h) {
		this.flagH = h;
	}
	
	public final byte getFlagI() {
		return this.flagI;
	}
	
	public final void setFlagI(byte i) {
		this.flagI = i;
	}
	
	/**
	 * For format 2 with no setters called this returns {0, 0, 0, 2, 0}.
	 */
	public final byte[] toBytes() {
		return new byte[] {
			this.flagE,
			this.flagF,
			this.flagG,
			this.flagH,
			this.flagI
		};
	}
	
	/**
	 * Offset just past the timestamp after a full parse, or 0 if parsing failed.
	 */
	public final int getCount() {
		return this.count;
	}
}
