package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.BluetoothData;
import com.taltavel.lmtpdecorder.data.FhrByteDataBuffer;
import com.taltavel.lmtpdecorder.data.FhrData;

import java.util.UUID;

/**
 * Decoder of the fetal monitor's BLE byte stream: bytes in (putData), FhrData samples and PCM sound out.
 *
 * <pre>
 * GATT
 *   service                 0000fff0-0000-1000-8000-00805f9b34fb
 *   notify characteristic   0000fff1-0000-1000-8000-00805f9b34fb  device -> app, PROPERTY_NOTIFY, with the
 *                           client config descriptor 00002902-0000-1000-8000-00805f9b34fb (the app writes
 *                           ENABLE_NOTIFICATION_VALUE to it and counts as "reading" once that write succeeds)
 *   write characteristic    0000fff2-0000-1000-8000-00805f9b34fb  app -> device, PROPERTY_WRITE
 *   Advertising: the scan record holds the bytes A8 11 10 21 (e.g. as manufacturer data); the device lists
 *   look for them ("ffa8111021" in their hex dump).
 *
 * Framing (FhrByteDataBuffer): every packet starts 0x55 0xAA, byte 2 is the type, the type fixes the length:
 *   0x01/0x03: 10 bytes, 0x13: 12, 0x08/0x09/0x19: 107, 0x30/0x31: 8.
 *   The last byte of every packet is a checksum: the sum of all bytes before it (0x55 0xAA included) & 0xFF;
 *   a packet with a wrong checksum is dropped. Packets may be split over notifications or several packed
 *   into one; keep one notification under 3.9 KB (4 KB ring buffer). A packet is handed on only once more
 *   than 107 bytes are buffered, i.e. the stream has to keep flowing.
 *
 * Device -> app
 *   0x01 sample, 10 bytes, every 250 ms (4 a second; the app's time base):
 *     [3] fhr1 bpm (0 = none)   [4] fhr2 bpm   [5] toco 0..100   [6] afm, fetal movement wave 0..255
 *     [7] status1: bits 0-1 fhrSignal (quality 0..3), bit 2 afmFlag (movement detected), bit 3 fmFlag
 *         (manual mark taken, in the sample after a 0x30 command), bit 4 tocoFlag (toco zeroed, in the
 *         sample after a 0x31 command)
 *     [8] status2: bits 0-2 devicePower (battery 0..4), bit 4 isHaveFhr1, bit 5 isHaveFhr2,
 *         bit 6 isHaveToco, bit 7 isHaveAfm
 *     [9] checksum
 *   0x08 sound, 107 bytes, 40 a second: 200 samples of the doppler sound, 8000 Hz mono, IMA ADPCM
 *     [3..4] predictor before the first sample (int16, little-endian)   [5] step index 0..88
 *     [6..105] 200 4-bit codes, low nibble first (standard IMA ADPCM, STEP table below)   [106] checksum
 *   0x03 is read as 0x01 and 0x09 as 0x08; 0x13, 0x19, 0x30, 0x31 from the device are ignored.
 *
 * App -> device (write characteristic), 8 bytes: 0x55 0xAA type value 0x00 0x00 0x00 checksum
 *   0x30 manual fetal movement mark (value 1)   0x31 toco reset (value 1: zero the toco now)
 * </pre>
 */
public class LMTPDecoder {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int TYPE_FM = 0x30, TYPE_TOCO_RESET = 0x31;
    public static final int SAMPLE_RATE = 8000, SAMPLES_PER_PACKET = 200;

    /** IMA ADPCM step sizes. */
    public static final int[] STEP = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
            45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
            371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
            11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /** IMA ADPCM step index change per code (low three bits). */
    public static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};

    public interface Callback {
        void onFhrData(FhrData data);

        /** pcm is reused for the next packet. */
        void onSound(short[] pcm, int size);
    }

    private final FhrByteDataBuffer buffer = new FhrByteDataBuffer();
    private final short[] pcm = new short[SAMPLES_PER_PACKET];
    private final Callback callback;

    public LMTPDecoder(Callback callback) {
        this.callback = callback;
    }

    /** Feeds received bytes and decodes every packet that is complete. */
    public void putData(byte[] data) {
        buffer.addDatas(data, 0, data.length);
        while (buffer.canRead()) {
            BluetoothData bag = buffer.getBag();
            if (bag != null) {
                decode(bag);
            }
        }
    }

    public void clean() {
        buffer.clean();
    }

    /** An app -> device command packet. */
    public static byte[] command(int type, int value) {
        byte[] c = {0x55, (byte) 0xAA, (byte) type, (byte) value, 0, 0, 0, 0};
        c[7] = checksum(c, 7);
        return c;
    }

    /** Sum of the first n bytes, low 8 bits. */
    public static byte checksum(byte[] v, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += v[i];
        }
        return (byte) sum;
    }

    private void decode(BluetoothData bag) {
        byte[] v = bag.mValue;
        if (bag.dataType == 2 && v[9] == checksum(v, 9)) {
            FhrData d = new FhrData();
            d.fhr1 = v[3] & 0xFF;
            d.fhr2 = v[4] & 0xFF;
            d.toco = v[5] & 0xFF;
            d.afm = v[6] & 0xFF;
            d.fhrSignal = (byte) (v[7] & 0x03);
            d.afmFlag = (byte) (v[7] >> 2 & 1);
            d.fmFlag = (byte) (v[7] >> 3 & 1);
            d.tocoFlag = (byte) (v[7] >> 4 & 1);
            d.devicePower = (byte) (v[8] & 0x07);
            d.isHaveFhr1 = (byte) (v[8] >> 4 & 1);
            d.isHaveFhr2 = (byte) (v[8] >> 5 & 1);
            d.isHaveToco = (byte) (v[8] >> 6 & 1);
            d.isHaveAfm = (byte) (v[8] >> 7 & 1);
            callback.onFhrData(d);
        } else if (bag.dataType == 1 && v[106] == checksum(v, 106)) {
            int predictor = (short) ((v[3] & 0xFF) | v[4] << 8);
            int index = Math.min(v[5] & 0xFF, 88);
            for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                int code = v[6 + i / 2] >> (i % 2 * 4) & 0x0F;
                int step = STEP[index];
                int diff = step >> 3;
                if ((code & 4) != 0) diff += step;
                if ((code & 2) != 0) diff += step >> 1;
                if ((code & 1) != 0) diff += step >> 2;
                predictor += (code & 8) != 0 ? -diff : diff;
                predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
                index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
                pcm[i] = (short) predictor;
            }
            callback.onSound(pcm, SAMPLES_PER_PACKET);
        }
    }
}
