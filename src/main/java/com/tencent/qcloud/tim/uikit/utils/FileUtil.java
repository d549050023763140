package com.tencent.qcloud.tim.uikit.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileUtil {

    /**
     * Converts a monitoring JSON ("9p": "key" maps field names to their index in each record of "data")
     * into a .fhr file: FhrHeader, then one 6-byte record per sample (4 a second):
     * fhr1, fhr2, afm, toco, status1, status2, with status1 = bits 0-1 fhrsign, bit 2 afm flag
     * ("afmcount"), bit 3 manual movement ("fmcount"), bit 4 toco reset ("tocoreset"), and
     * status2 = battery (bits 0-2), as the monitor screen packs them.
     */
    public static void fhrJsonToByte(File fhrFile, File jsonFile) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(jsonFile))) {
            byte[] text = new byte[(int) jsonFile.length()];
            in.readFully(text);
            JSONObject json = new JSONObject(new String(text, "UTF-8"));
            JSONObject key = json.getJSONObject("key");
            JSONArray data = json.getJSONArray("data");
            int width = key.length();
            int count = data.length() / width;
            ByteBuffer b = ByteBuffer.allocate(FhrHeader.LENGTH + count * 6).order(ByteOrder.LITTLE_ENDIAN);
            b.put(FhrHeader.MAGIC).putShort((short) FhrHeader.LENGTH)
                    .putLong(json.optLong("begindate")).putInt(json.optInt("tlong"));
            for (int i = 0; i < count * width; i += width) {
                int status1 = (data.getInt(i + key.getInt("fhrsign")) & 0x03)
                        | (data.getInt(i + key.getInt("afmcount")) << 2 & 0x04)
                        | (data.getInt(i + key.getInt("fmcount")) << 3 & 0x08)
                        | (data.getInt(i + key.getInt("tocoreset")) << 4 & 0x10);
                b.put((byte) data.getInt(i + key.getInt("fhr1"))).put((byte) data.getInt(i + key.getInt("fhr2")))
                        .put((byte) data.getInt(i + key.getInt("afm"))).put((byte) data.getInt(i + key.getInt("toco")))
                        .put((byte) status1).put((byte) (data.getInt(i + key.getInt("battery")) & 0x07));
            }
            fhrFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(fhrFile)) {
                out.write(b.array());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
