package com.taltavel.lmtpdecorder.data;

/**
 * One framed packet cut out of the byte stream by FhrByteDataBuffer.
 */
public class BluetoothData {
    /** 1: 107 bytes (0x08/0x09), 2: 10 bytes (0x01/0x03), 3: 12 bytes (0x13), 4: 107 bytes (0x19),
     *  5: 8 bytes (0x30), 6: 8 bytes (0x31) */
    public int dataType;
    /** The whole packet from the 0x55 0xAA header on. */
    public byte[] mValue = new byte[107];
}
