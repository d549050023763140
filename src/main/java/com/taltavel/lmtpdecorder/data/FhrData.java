package com.taltavel.lmtpdecorder.data;

/**
 * One decoded sample of the monitor (about four a second), see LMTPDecoder for the packet.
 */
public class FhrData {
    public int fhr1, fhr2;          // fetal heart rates, bpm (0 = none)
    public int toco, afm;           // contraction pressure 0..100, fetal movement wave
    public byte fhrSignal;          // signal quality 0..3
    public byte afmFlag;            // 1: the device detected a fetal movement
    public byte fmFlag;             // 1: the device took a manual movement mark
    public byte tocoFlag;           // 1: the device zeroed toco
    public byte devicePower;        // battery 0..4
    public byte isHaveFhr1, isHaveFhr2, isHaveToco, isHaveAfm;  // probes present (0/1)
}
