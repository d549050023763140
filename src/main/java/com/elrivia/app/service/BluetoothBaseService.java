package com.elrivia.app.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.taltavel.lmtpdecorder.LMTPDecoder;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.help.Utils;
import com.taltavel.lmtpdecorder.record.FileRecord16;

/**
 * A link to the fetal monitor: subclasses connect and hand the received bytes to {@link #received};
 * here they are decoded, the samples delivered to the Callback on the main thread, the sound played
 * and, while recording, encoded to &lt;record dir&gt;/&lt;name&gt;.mp3.
 */
public abstract class BluetoothBaseService extends Service {

    public interface Callback {
        /** Status text for the screen. */
        void dispInfor(String infor);

        /** "0" reading, "-1" BLE link lost, "-2" SPP link lost, "-3" disconnected for good. */
        void dispServiceStatus(String status);

        void dispData(FhrData fhrData);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;
    protected BluetoothDevice device;
    protected volatile boolean reading = false;
    private volatile boolean dataLostFlag = false;
    private FileRecord16 record;
    private AudioTrack track;

    private final LMTPDecoder decoder = new LMTPDecoder(new LMTPDecoder.Callback() {
        @Override
        public void onFhrData(final FhrData data) {
            mainHandler.post(() -> {
                if (callback != null) callback.dispData(data);
            });
        }

        @Override
        public void onSound(short[] pcm, int size) {
            synchronized (BluetoothBaseService.this) {
                if (track == null) {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, LMTPDecoder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, LMTPDecoder.SAMPLE_RATE * 2, AudioTrack.MODE_STREAM);
                    track.play();
                }
                track.write(pcm, 0, size);
                if (record != null) record.encodeMp3(pcm, 0, size);
            }
        }
    });

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** Connects and starts reading. */
    public abstract void start();

    public abstract void reconnectBluetoothBLE();

    public abstract void reconnectBluetoothSPP();

    /** Sends a manual fetal movement mark to the device. */
    public abstract void setFM();

    /** Sends a toco reset (1: zero the toco) to the device. */
    public abstract void setTocoReset(int value);

    /** Stops reading: finishes a recording, stops the sound. Subclasses close their link first. */
    public void cancel() {
        reading = false;
        recordFinished();
        synchronized (this) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
        decoder.clean();
    }

    public boolean getReadingStatus() {
        return reading;
    }

    public synchronized void recordStart(String fileName) {
        record = new FileRecord16();
        record.prepareWaveFile(Utils.getRecordFilePath(), fileName);
    }

    public synchronized boolean getRecordStatus() {
        return record != null;
    }

    public synchronized void recordFinished() {
        if (record != null) {
            record.finished();
            record.stopMp3();
            record = null;
        }
    }

    public boolean isDataLostFlag() {
        return dataLostFlag;
    }

    public void setDataLostFlag(boolean flag) {
        dataLostFlag = flag;
    }

    /** Bytes from the device. */
    protected void received(byte[] data) {
        dataLostFlag = false;
        decoder.putData(data);
    }

    protected void infor(final String infor) {
        mainHandler.post(() -> {
            if (callback != null) callback.dispInfor(infor);
        });
    }

    protected void status(final String status) {
        mainHandler.post(() -> {
            if (callback != null) callback.dispServiceStatus(status);
        });
    }
}
