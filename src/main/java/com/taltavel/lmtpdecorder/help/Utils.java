package com.taltavel.lmtpdecorder.help;

import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * Directory of the monitoring recordings (&lt;external storage&gt;/taltavel/record), created if missing.
     */
    public static File getRecordFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "taltavel/record");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
