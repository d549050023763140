package com.taltavel.lmtpdecorder.record;

import com.taltavel.lmtpdecorder.LMTPDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 44-byte RIFF/WAVE header of a 16-bit mono PCM file at the monitor's sample rate.
 */
public class WaveFileHeader16 {
    private int dataSize = 0;

    /** Size of the PCM data in bytes, for the RIFF and data chunk sizes. */
    public void setDataSize(int bytes) {
        dataSize = bytes;
    }

    /** Writes the header at offset 0 of the file. */
    public void writeFileHeader(File file) {
        int rate = LMTPDecoder.SAMPLE_RATE;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(0);
            f.write(b.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
