/*
 * Parses a byte array into typed fields once, in the constructor, and later builds a short reply
 * from them. Parsing past the first three bytes is all-or-nothing. The reply combines the state
 * bytes that callers set through the public setters with the parsed command and blockSize.
 */
package com.solvador.r2client.frame;

import android.util.Log;

import com.solvador.command.nfc.util.ByteConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One file record. Bytes 0-22 form a fixed header and everything from byte 23 on is the payload.
 * toBytes() answers with the three state bytes, the command and the block size.
 */
public final class SfileInfo {
    private byte protocolVersion = 0;
    private byte sequence = 0;
    private byte command = 0;
    private short fileType = 0;
    private short blockSize = 0;
    private long offset = 0;
    private short packetCount = 0;
    private short packetNumber = 0;
    private int payloadLength = 0;
    private byte[] payload = null;
    private byte stateA = 0;
    private byte stateB = 0;
    private byte stateC = 0;

    /**
     * bytes must be non-null and at least three bytes long. These three reads sit outside the try,
     * so null or a shorter array throws out of the constructor.
     */
    public SfileInfo(byte[] bytes) {
        this.protocolVersion = bytes[0];
        this.sequence = bytes[1];
        this.command = bytes[2];

        // Any failure below, such as an array shorter than 23 bytes, drops every field parsed in
        // this block and leaves payload null. protocolVersion, sequence and command keep the
        // values already read.
        try {
            // Layout as decoded by ByteConverter: fileType is bytes 3-4, blockSize 5-6, offset
            // 7-14, packetCount 15-16 and packetNumber 17-18.
            this.fileType = ByteConverter.toShort(new byte[] {bytes[3], bytes[4]});
            this.blockSize = ByteConverter.toShort(new byte[] {bytes[5], bytes[6]});
            this.offset = ByteConverter.bytesToLong(new byte[] {bytes[7], bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14]});
            this.packetCount = ByteConverter.toShort(new byte[] {bytes[15], bytes[16]});
            this.packetNumber = ByteConverter.toShort(new byte[] {bytes[17], bytes[18]});

            // payloadLength is read big-endian, so bytes 00 00 01 00 give 256. It is stored as
            // read and is not compared with the number of bytes copied into payload.
            byte[] payloadLengthBytes = new byte[] {bytes[19], bytes[20], bytes[21], bytes[22]};
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(payloadLengthBytes);
            ((Buffer) buffer).flip();
            this.payloadLength = buffer.getInt();
            // The payload is everything after byte 22. A 30-byte array gives a 7-byte payload, and
            // exactly 23 bytes give an empty array rather than null.
            this.payload = new byte[bytes.length - 23];

            System.arraycopy(bytes, 23, this.payload, 0, bytes.length-23);
        }
        catch (Exception e) {
            this.fileType = 0;
            this.blockSize = 0;
            this.offset = 0;
            this.packetCount = 0;
            this.packetNumber = 0;
            this.payloadLength = 0;
            this.payload = null;

            Log.d("R2Client", ">>> R2ClientTxReflectSfileInfo rollbacked : " + e.getMessage());
        }
    }

    private void reset() {
        this.fileType = 0;
        this.blockSize = 0;
        this.offset = 0;
        this.packetCount = 0;
        this.packetNumber = 0;
        this.payloadLength = 0;
        this.payload = null;
    }

    public final byte getProtocolVersion() {
        return protocolVersion;
    }

    private void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public final byte getSequence() {
        return sequence;
    }

    private void setSequence(byte sequence) {
        this.sequence = sequence;
    }

    private byte getCommand() {
        return command;
    }

    private void setCommand(byte command) {
        this.command = command;
    }

    public final short getFileType() {
        return fileType;
    }

    private void setFileType(short fileType) {
        this.fileType = fileType;
    }

    public final short getBlockSize() {
        return blockSize;
    }

    private void setBlockSize(short blockSize) {
        this.blockSize = blockSize;
    }

    private long getOffset() {
        return offset;
    }

    private void setOffset(long offset) {
        this.offset = offset;
    }

    public final short getPacketCount() {
        return packetCount;
    }

    private void setPacketCount(short packetCount) {
        this.packetCount = packetCount;
    }

    public final short getPacketNumber() {
        return packetNumber;
    }

    private void setPacketNumber(short packetNumber) {
        this.packetNumber = packetNumber;
    }

    public final int getPayloadLength() {
        return payloadLength;
    }

    private void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    /**
     * Returns the internal array itself, so changes made by the caller show up in this record. It
     * is null after a failed parse.
     */
    public final byte[] getPayload() {
        return payload;
    }

    private void setPayload(byte[] payload) {
        this.payload = payload;
    }

    private byte getStateA() {
        return stateA;
    }

    public final void setStateA(byte stateA) {
        this.stateA = stateA;
    }

    private byte getStateB() {
        return stateB;
    }

    public final void setStateB(byte stateB) {
        this.stateB = stateB;
    }

    private byte getStateC() {
        return stateC;
    }

    public final void setStateC(byte stateC) {
        this.stateC = stateC;
    }

    /**
     * Builds a new three-byte array on each call, ordered stateA, stateB, stateC.
     */
    public final byte[] getStates() {
        byte[] result = new byte[3];
        result[0] = this.stateA;
        result[1] = this.stateB;
        result[2] = this.stateC;

        return result;
    }

    public final byte[] toBytes() {
        byte[] result = new byte[6];
        result[0] = this.stateA;
        result[1] = this.stateB;
        result[2] = this.stateC;
        result[3] = this.command;

        // ByteBuffer is big-endian by default, so a blockSize of 512 puts 0x02 at index 4 and 0x00
        // at index 5.
        byte[] temp = ByteBuffer.allocate(2).putShort(this.blockSize).array();
        result[4] = temp[0];
        result[5] = temp[1];

        return result;
    }

}
