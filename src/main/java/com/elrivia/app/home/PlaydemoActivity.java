/*
 * Plays a recorded audio track in step with a fetal heart trace. On creation it starts two
 * downloads, prepares a MediaPlayer from an mp3 and parses a matching .fhr file into one TimeData
 * sample for each 500 ms of audio. The play button starts the player and a repeating runnable.
 * Every 500 ms that runnable reads the playback position, moves the PlaydemoView and updates the
 * time, heart-rate and toco labels through setRate. Seeking, scrolling the trace view and reaching
 * the end all feed the same setRate path.
 */
package com.elrivia.app.home;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltezo.utils.Klog;
import com.caltezo.view.Listener;
import com.caltezo.view.PlaydemoView;
import com.elrivia.app.R;
import com.tencent.qcloud.tim.uikit.utils.FhrHeader;
import com.tencent.qcloud.tim.uikit.utils.FileUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.Call;

public class PlaydemoActivity extends Activity implements View.OnClickListener {

    private MediaPlayer player;
    private File mp3File, fhrFile;
    private PlaydemoView mPlaydemoView;
    private TextView timingTv, beatTimesTv, tocoTv, rateTv;
    private Button playBtn;
    private int beatTimes;
    private int currRate;
    /**
     * One sample per 500 ms of audio, built by getDatas. It stays null until an mp3 has been
     * prepared, and while it is null the play button does nothing.
     */
    private Listener.TimeData[] datas;
    /**
     * Total duration shown after the slash in the timer label; it keeps "00:00" until sumCount
     * prepares the player.
     */
    private String toatTimeStr = "00:00";
    private String fName = null;
    int count = 0;//视频文件和json文件的下载

    /**
     * 音频跳转进度监听
     */
    private MediaPlayer.OnSeekCompleteListener mpSeekListener
            = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Refreshes the labels at the new position right after a seek, without waiting for the
            // next poll.
            int currtime = player.getCurrentPosition();
            setRate(currtime);
        }
    };
    /**
     * 播放完成监听
     */
    private MediaPlayer.OnCompletionListener mpCompleListener =
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playBtn.setText("开始");
                    handler.removeCallbacks(playR);
                    // Jumps the labels to the last sample and the full duration; any exception
                    // here, such as datas being null, is caught and ignored.
                    try {
                        setRate(datas.length - 1, toatTimeStr);
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Polls the player while it plays. The 500 ms period matches the spacing of the samples in
     * datas, so each tick advances about one sample; pause and onCompletion remove it.
     */
    Runnable playR = new Runnable() {

        @Override
        public void run() {
            int currtime = player.getCurrentPosition();
            setRate(currtime);
            handler.postDelayed(playR, 500);
        }
    };

    /**
     * handleMessage does nothing; the handler is used only to post and cancel playR on the main
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // Order matters: initPlay creates the player that sumCount prepares, and sumCount fills
        // datas and toatTimeStr before initView reads them.
        initPlay();
        sumCount();
        initView();
    }

    private void initPlay() {
        String mp3Url = getIntent().getStringExtra("mp3Url");
        String jsonUrl = getIntent().getStringExtra("jsonUrl");
        // Both downloads run asynchronously, and each success calls sumCount again.
        downLoadMp3(mp3Url);
        downLoadJson(jsonUrl);
        player = new MediaPlayer();
        player.setOnCompletionListener(mpCompleListener);
        player.setOnSeekCompleteListener(mpSeekListener);
    }

    private void downLoadMp3(String url) {
        // Saves to doctor/user.mp3 under external storage and logs the percent progress; the error
        // callback is empty, so failures leave the state unchanged.
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doctor", "user.mp3") {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        Klog.Companion.d("----视频下载-----" + (progress * 100));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // sumCount, called next, replaces mp3File with the fixed example path.
                        mp3File = response;
                        sumCount();
                    }
                });
    }

    private void sumCount() {
        // Playback is always prepared from the fixed example files under /taltavel/example, and
        // only when that mp3 exists.
        count = 2;
        mp3File = new File(Environment.getExternalStorageDirectory()
                + "/taltavel/example",
                "16_3_1458629438888.mp3");
        fhrFile = new File(Environment.getExternalStorageDirectory()
                + "/taltavel/example",
                "16_3_1458629438888.fhr");
        // count is always 2 at this point, so only the existence of the mp3 decides whether the
        // player is prepared.
        if (count == 2 && mp3File.exists()) {
            try {
                player.reset(); // a later download prepares the player again
                player.setDataSource(mp3File.toString());
                player.prepare();
                // datas is sized from the duration in milliseconds and the total text from whole
                // seconds; for example, 95,400 ms gives 190 samples and 95 s.
                datas = getDatas(player.getDuration());
                this.toatTimeStr = Listener
                        .formatTime(player.getDuration() / 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void downLoadJson(String url) {
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doctor", "user.json") {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        Klog.Companion.d("----json文件下载-----" + (progress * 100));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(File response, int id) {
                        fhrFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doctor", "user.fhr");
                        Klog.Companion.d("-----文件路径-----" + fhrFile.getPath());
                        // Hands the downloaded file and the user.fhr target to
                        // FileUtil.fhrJsonToByte before sumCount runs; sumCount then points
                        // fhrFile back to the example file.
                        FileUtil.fhrJsonToByte(fhrFile, response);
                        sumCount();
                    }
                });
    }

    private void initView() {
        timingTv = findViewById(R.id.time);
        mPlaydemoView = findViewById(R.id.playdemoView);
        playBtn = findViewById(R.id.play);
        beatTimesTv = findViewById(R.id.fm);
        rateTv = findViewById(R.id.fhr);
        tocoTv = findViewById(R.id.toco);
        timingTv.setText("00:00/" + toatTimeStr);
        // beatTimes was counted by getDatas during sumCount, so it is shown here once and not
        // refreshed afterwards.
        beatTimesTv.setText(Integer.toString(beatTimes));
        playBtn.setOnClickListener(this);
        mPlaydemoView
                .setNotifycrolledListener(new PlaydemoView.notifyScrolledListener() {
                    @Override
                    public void notifyScrolled(int curr) {
                        setRate(curr);
                    }
                });
        // Hands the view the samples and player prepared by sumCount, which the view needs for
        // drawing and scrolling.
        mPlaydemoView.setDatas(datas);
        mPlaydemoView.setMediaPlay(player);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (player.isPlaying()) {
                    pause();
                    playBtn.setText("开始");
                } else {
                    // Without parsed samples, pressing play has no effect.
                    if (datas != null) {
                        play();
                        playBtn.setText("停止");
                    }
                }
                break;
        }

    }

    private void play() {
        player.start();
        // The first poll comes after 100 ms; playR then repeats itself every 500 ms.
        handler.postDelayed(playR, 100);
    }

    private void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        // Removes the poll even when the player was already stopped, so no label update follows a
        // pause.
        handler.removeCallbacks(playR);
    }

    /**
     * ***************************************************************
     * 设置显示 ***************************************************************
     **/

    private void setRate(int currtime) {
        // Maps milliseconds to a sample index at 500 ms per sample; for example, 12,750 ms gives
        // index 25 and the time text for 12 s.
        mPlaydemoView.setTime(currtime);
        String time = Listener.formatTime(currtime / 1000);
        setRate(currtime / 500, time);
    }

    private void setRate(int currpoint, String time) {
        timingTv.setText(time + "/" + toatTimeStr);
        // An out-of-range index only updates the timer text, for example when the position reaches
        // the very end and the index equals datas.length.
        if (currpoint < datas.length && currpoint >= 0) {
            Listener.TimeData data = datas[currpoint];
            // Values outside 50 to 210 show the data_none string, but currRate still takes the raw
            // value.
            if (data.heartRate >= 50 && data.heartRate <= 210) {
                rateTv.setText(String.valueOf(data.heartRate));
            } else {
                rateTv.setText(this.getString(R.string.data_none));
            }
            currRate = data.heartRate;
            tocoTv.setText(String.valueOf(data.tocoWave));
        }

    }

    /**
     * ***************************************************************
     * 读取胎心曲线 ***************************************************************
     **/
    private Listener.TimeData[] getDatas(long totalTime) {
        // Integer division drops a trailing partial half-second; for example, 60,250 ms gives 120
        // samples.
        Listener.TimeData[] point = new Listener.TimeData[(int) (totalTime / 500)];
        String fileName = fhrFile.getPath();
        int p = 0;
        FileInputStream fis = null;
        try {
            FhrHeader fhrHead = new FhrHeader();
            File file = new File(fileName);
            fhrHead.readFromFile(file);
            fis = new FileInputStream(fileName);
            if (fhrHead.isHaveHead())
                fis.skip(fhrHead.length);
            // 1020 bytes hold 170 six-byte records, and only whole records within the bytes
            // returned by each read are parsed.
            byte[] b = new byte[1020];
            int len = fis.read(b);
            // records alternate: the first of each pair carries status bits, the second the sample
            boolean flagReadStatus = true;
            int status1 = 0;
            int status2 = 0;
            loop:
            while (len > 0) {
                for (int i = 0; i <= len - 6; i = i + 6) {
                    // The flag is toggled before use, so the first record read is a status record
                    // and the second is a sample.
                    flagReadStatus = !flagReadStatus;
                    if (!flagReadStatus) {
                        status1 = b[i + 3] & 0xFF;
                        status2 = b[i + 4] & 0xFF;
                    }
                    if (flagReadStatus) {
                        // Stops all reading once every slot is filled, so extra records are
                        // ignored.
                        if (p >= point.length) break loop;
                        point[p] = new Listener.TimeData();
                        point[p].heartRate = b[i] & 0xFF;
                        point[p].tocoWave = b[i + 1] & 0xFF;
                        point[p].afmWave = b[i + 2] & 0xFF;
                        // The status bits from the preceding status record are ORed with the
                        // sample record's own bits.
                        point[p].status1 = status1 | (b[i + 3] & 0xFF);
                        point[p].status2 = status2 | (b[i + 4] & 0xFF);
                        // Bit 0x08 of status1 sets beatZd, which is counted into beatTimes; bit
                        // 0x04 sets beatBd.
                        if ((point[p].status1 & 0x08) != 0) {
                            point[p].beatZd = 1;
                        } else {
                            point[p].beatZd = 0;
                        }
                        if ((point[p].status1 & 0x04) != 0) {
                            point[p].beatBd = 1;
                        } else {
                            point[p].beatBd = 0;
                        }
                        if (point[p].beatZd == 1) {
                            this.beatTimes++;
                        } else {
                            point[p].beatZd = 0;
                        }
                        p++;
                    }
                }
                len = fis.read(b);
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after an IOException, so every slot holds a TimeData and setRate never
            // meets null; for example, 120 slots with 100 parsed get 20 entries of TimeData(0, 0).
            for (; p < point.length; p++)
                point[p] = new Listener.TimeData(0, 0);
        }
        return point;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // pause cancels playR first, so the poll cannot call into the released player.
            pause();
            player.stop();
            player.release();
        }
    }
}
