/*
 * Header value object whose constructor also copies the status byte into dataD, so toBytes ends
 * with the status while dataA to dataC stay zero until their setters are called. Head and kind are
 * kept for the getters but never reach toBytes.
 */
package com.solvador.r2client.frame;

/**
 * Frame header of the R2 client.
 * 
 * The constructor reads head, kind and status from the first three bytes
 * of the buffer; toBytes() returns the four data bytes.
 */
public final class FrameHeader {
	private byte head;
	private byte kind;
	private byte status;
	private byte dataA;
	private byte dataB;
	private byte dataC;
	private byte dataD;
	
	public FrameHeader(byte[] serialBuffer) {
		this.head = 0;
		this.kind = 0;
		this.status = 0;
		this.dataA = 0;
		this.dataB = 0;
		this.dataC = 0;
		this.dataD = 0;
		
		try {
			this.head = serialBuffer[0];
			this.kind = serialBuffer[1];
            this.status = serialBuffer[2];
            // Copied only here; a later setStatus leaves dataD unchanged.
            this.dataD = this.status;
		} catch(Exception exc) {
			// A null buffer or one shorter than three bytes throws before dataD is assigned, and
			// clearHeader zeroes the rest, so the header ends up all zero.
			this.clearHeader();
		}
	}
	
	private void clearHeader() {
		this.head = 0;
		this.kind = 0;
		this.status = 0;
	}
	
	public final byte getHead() {
		return this.head;
	}
	
	public final void setHead(byte head) {
		this.head = head;
	}
	
	public final byte getKind() {
		return this.kind;
	}
	
	public final void setKind(byte kind) {
		this.kind = kind;
	}
	
	public final byte getStatus() {
		return this.status;
	}
	
	public final void setStatus(byte status) {
		this.status = status;
	}
	
	public final byte getDataA() {
		return this.dataA;
	}
	
	public final void setDataA(byte dataA) {
		this.dataA = dataA;
	}
	
	public final byte getDataB() {
		return this.dataB;
	}
	
	public final void setDataB(byte dataB) {
		this.dataB = dataB;
	}
	
	public final byte getDataC() {
		return this.dataC;
	}
	
	public final void setDataC(byte dataC) {
		this.dataC = dataC;
	}
	
	public final byte getDataD() {
		return this.dataD;
	}
	
	public final void setDataD(byte dataD) {
		this.dataD = dataD;
	}
	
	/**
	 * For buffer {1, 2, 5} with no setters called this returns {0, 0, 0, 5}.
	 */
	public final byte[] toBytes() {
		return new byte[] {
			this.dataA,
			this.dataB,
			this.dataC,
			this.dataD
		};
	}
}
