/*
 * Holds a frame header. The constructor reads version, minor and type from the first three bytes
 * of an array and copies type into flagD. toBytes writes a fixed 17-byte form: five flag bytes,
 * then sequence, length and checksum as 4-byte fields produced by ByteConverter.toBytes. The
 * constructor and the public setFlagE are the only ways to change state from outside; every other
 * accessor is private.
 */
package com.solvador.r2client.frame;

import com.solvador.command.nfc.util.ByteConverter;

public final class PacketHeader {

    private byte version = 0;
    private byte minor = 0;
    private byte type = 0;
    private byte flagA = 0;
    private byte flagB = 0;
    private byte flagC = 0;
    private byte flagD = 0;
    private byte flagE = 0;
    private int sequence = 0;
    private int length = 0;
    private int checksum = 0;

    /**
     * If the array is null or shorter than three bytes, the read throws inside the try and reset()
     * zeros the three header bytes. flagD is copied only after bytes[2] is read, so in that case
     * it stays 0.
     */
    public PacketHeader(byte[] bytes) {
        try {
            this.version = bytes[0];
            this.minor = bytes[1];
            this.type = bytes[2];
            this.setFlagD(this.type);
        }
        catch (Exception e) {
            this.reset();
        }
    }

    private void reset() {
        this.version = 0;
        this.minor = 0;
        this.type = 0;
    }

    private byte getVersion() {
        return version;
    }

    private void setVersion(byte version) {
        this.version = version;
    }

    private byte getMinor() {
        return minor;
    }

    private void setMinor(byte minor) {
        this.minor = minor;
    }

    private byte getType() {
        return type;
    }

    private void setType(byte type) {
        this.type = type;
    }

    private byte getFlagA() {
        return flagA;
    }

    private void setFlagA(byte flagA) {
        this.flagA = flagA;
    }

    private byte getFlagB() {
        return flagB;
    }

    private void setFlagB(byte flagB) {
        this.flagB = flagB;
    }

    private byte getFlagC() {
        return flagC;
    }

    private void setFlagC(byte flagC) {
        this.flagC = flagC;
    }

    private byte getFlagD() {
        return flagD;
    }

    private void setFlagD(byte flagD) {
        this.flagD = flagD;
    }

    private byte getFlagE() {
        return flagE;
    }

    public final void setFlagE(byte flagE) {
        this.flagE = flagE;
    }

    private int getSequence() {
        return sequence;
    }

    private void setSequence(int sequence) {
        this.sequence = sequence;
    }

    private int getLength() {
        return length;
    }

    private void setLength(int length) {
        this.length = length;
    }

    private int getChecksum() {
        return checksum;
    }

    private void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    /**
     * Bytes 0-4 hold flagA to flagE, 5-8 sequence, 9-12 length and 13-16 checksum, each int in the
     * byte order ByteConverter.toBytes returns. version, minor and type are not written. Each temp
     * array must hold at least four bytes, or indexing it throws.
     */
    public final byte[] toBytes() {
        byte[] result = new byte[17];

        result[0] = this.flagA;
        result[1] = this.flagB;
        result[2] = this.flagC;
        result[3] = this.flagD;
        result[4] = this.flagE;

        byte[] temp = ByteConverter.toBytes(this.sequence);
        result[5] = temp[0];
        result[6] = temp[1];
        result[7] = temp[2];
        result[8] = temp[3];

        temp = ByteConverter.toBytes(this.length);
        result[9] = temp[0];
        result[10] = temp[1];
        result[11] = temp[2];
        result[12] = temp[3];

        temp = ByteConverter.toBytes(this.checksum);
        result[13] = temp[0];
        result[14] = temp[1];
        result[15] = temp[2];
        result[16] = temp[3];

        return result;
    }
}
