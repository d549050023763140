package com.caltezo.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Points of one monitoring session (one per 500 ms) and its manual fetal movement count.
 */
public class Listener {
    /** Manual fetal movements marked in this session. */
    public int beatTimes = 0;
    private final List<TimeData> beats = new ArrayList<>();

    public void addBeat(TimeData data) {
        beats.add(data);
    }

    /** "mm:ss" of a number of seconds. */
    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** One point of the curve (500 ms). */
    public static class TimeData {
        public int heartRate, tocoWave, afmWave;
        /** status1: bits 0-1 signal, 0x04 auto movement, 0x08 manual movement, 0x10 toco reset;
         *  status2: bits 0-2 battery, 0x10..0x80 probes present. */
        public int status1, status2;
        /** 1 on a manual (beatZd) / automatic (beatBd) fetal movement. */
        public int beatZd, beatBd;
        public int tocoReset;

        public TimeData() {
        }

        public TimeData(int heartRate, int tocoWave) {
            this.heartRate = heartRate;
            this.tocoWave = tocoWave;
        }

        public TimeData(int heartRate, int tocoWave, int afmWave, int status1, int status2, int tocoReset) {
            this(heartRate, tocoWave);
            this.afmWave = afmWave;
            this.status1 = status1;
            this.status2 = status2;
            this.tocoReset = tocoReset;
        }
    }
}
