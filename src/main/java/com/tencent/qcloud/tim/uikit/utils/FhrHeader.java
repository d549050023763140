package com.tencent.qcloud.tim.uikit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Optional header at the start of a .fhr curve file (written by FileUtil.fhrJsonToByte), little-endian:
 * [0..3] magic 0xFF 'F' 'H' 'R' (0xFF is no heart rate, so a bare record never starts like this),
 * [4..5] header length in bytes, [6..13] begin time (ms since 1970), [14..17] length in seconds.
 * The 6-byte records follow it.
 */
public class FhrHeader {
    public static final byte[] MAGIC = {(byte) 0xFF, 'F', 'H', 'R'};
    public static final int LENGTH = 18;

    /** Bytes to skip before the first record. */
    public int length = 0;

    public void readFromFile(File file) throws IOException {
        length = 0;
        byte[] b = new byte[6];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(b) == 6 && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == MAGIC[3]) {
                length = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
            }
        }
    }

    public boolean isHaveHead() {
        return length > 0;
    }
}
