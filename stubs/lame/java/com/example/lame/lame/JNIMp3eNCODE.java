/*
 * Stand-in for the native LAME mp3 encoder binding (a JNI library, not served): the same three calls,
 * handing the PCM on to jump3r (de.sciss:jump3r, a pure-Java port of LAME) and writing the mp3 file.
 * Input as the monitor delivers it: 16-bit mono PCM at 8000 Hz; output MPEG-2.5 layer III, 32 kbit/s, mono.
 * jump3r's encoder takes its input format as a javax.sound AudioFormat (a JVM class).
 */
package com.example.lame.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

public class JNIMp3eNCODE {
    private LameEncoder encoder;
    private FileOutputStream out;
    private byte[] mp3;

    /** Opens the encoder and the output file. */
    public synchronized void initMp3(String mp3Path) {
        closeMp3();
        try {
            out = new FileOutputStream(mp3Path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        encoder = new LameEncoder(new AudioFormat(8000f, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        mp3 = new byte[encoder.getMP3BufferSize()];
    }

    public synchronized void encode(short[] pcm, int samples) {
        if (encoder == null) {
            return;
        }
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            b[2 * i] = (byte) pcm[i];
            b[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        write(encoder.encodeBuffer(b, 0, b.length, mp3));
    }

    /** Flushes the encoder and closes the file. */
    public synchronized void closeMp3() {
        if (encoder == null) {
            return;
        }
        write(encoder.encodeFinish(mp3));
        encoder.close();
        encoder = null;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void write(int n) {
        try {
            out.write(mp3, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
