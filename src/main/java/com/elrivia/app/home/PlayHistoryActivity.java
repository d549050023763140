/*
 * Plays the audio file from the "doctor" folder of external storage and steps through the
 * heart-rate and contraction readings recorded with it. initPlay prepares the player and loads the
 * .fhr records into one TimeData slot per 500 ms of audio. The readings refresh every 500 ms
 * through playR while playing, and once after a seek or a PlaydemoView scroll. initPlay has to run
 * before initView shows beatTimes and passes datas to the chart.
 */
package com.elrivia.app.home;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltezo.AppManager;
import com.caltezo.BaseActivity;
import com.caltezo.view.BackTitleBarView;
import com.caltezo.view.Listener;
import com.caltezo.view.PlaydemoView;
import com.elrivia.app.R;
import com.tencent.qcloud.tim.uikit.utils.FhrHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayHistoryActivity extends BaseActivity implements View.OnClickListener {

    private File mp3File;
    private File fhrFile;
    private MediaPlayer player;

    private PlaydemoView mPlaydemoView;
    private TextView timingTv;// 时间显示
    private TextView rateTv;// 心率显示
    private TextView tocoTv;// 宫缩显示
    private Button playBtn;// 播放按钮
    private TextView beatTimesTv;

    // 总时间显示
    private String toatTimeStr = "00:00";
    // 总计胎动次数
    private int beatTimes = 0;

    /**
     * Slot i covers playback from i*500 ms up to (i+1)*500 ms. It is null only when the player
     * could not be prepared.
     */
    private Listener.TimeData[] datas;
    /**
     * Keeps the labels in step with a seek, whether or not audio is playing.
     */
    private MediaPlayer.OnSeekCompleteListener mpSeekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            int time = player.getCurrentPosition();// 获取当前播放到的位置
            setRate(time);
        }
    };
    /**
     * Stops periodic refreshing and shows the final slot with the total time as the clock.
     */
    private MediaPlayer.OnCompletionListener mpCompleListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            playBtn.setText("开始");
            handler.removeCallbacks(playR);
            try {
                // The try absorbs the null datas left by a failed load. For an empty array the
                // index is -1, and setRate ignores it.
                setRate(datas.length - 1, toatTimeStr);
            } catch (Exception e) {
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Cancels the pending playR before release, so no refresh runs against a released
            // player.
            pause();
            player.stop();
            player.release();
        }
    }

    /**
     * Reschedules itself at the slot width of 500 ms. Only pause and the completion listener stop
     * it.
     */
    Runnable playR = new Runnable() {
        @Override
        public void run() {
            int time = player.getCurrentPosition();// 获取当前播放到的位置
            setRate(time);

            handler.postDelayed(playR, 500);
        }
    };

    /**
     * handleMessage ignores messages; the handler exists to post playR on the creating thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
            }
        }

    };
    @Override
    protected void initView() {
        ((BackTitleBarView) findViewById(R.id.view_title_bar_back)).setBarTitle("播放历史").getBackImg()
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AppManager.getAppManager().finishActivity(PlayHistoryActivity.this);
                    }
                });
        // Fills datas, beatTimes and toatTimeStr, so it has to come before the view setup that
        // reads them.
        initPlay();
        timingTv = this.findViewById(R.id.time);
        mPlaydemoView = this.findViewById(R.id.playdemoView);
        playBtn = this.findViewById(R.id.play);
        beatTimesTv = this.findViewById(R.id.fm);
        rateTv = this.findViewById(R.id.fhr);
        tocoTv = this.findViewById(R.id.toco);

        timingTv.setText("00:00/" + toatTimeStr);
        beatTimesTv.setText(Integer.toString(beatTimes));

        playBtn.setOnClickListener(this);
        // Scrolling the chart yields a time in ms, which selects a slot just as playback does.
        mPlaydemoView.setNotifycrolledListener(new PlaydemoView.notifyScrolledListener() {
            @Override
            public void notifyScrolled(int time) {
                setRate(time);
            }
        });
        mPlaydemoView.setDatas(datas);
        mPlaydemoView.setMediaPlay(player);
    }
    private void initPlay() {
        player = new MediaPlayer();
        player.setOnCompletionListener(mpCompleListener);
        player.setOnSeekCompleteListener(mpSeekListener);
        try {
            mp3File = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doctor", "user.mp3");
            fhrFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doctor", "user.fhr");
            // If the audio file is missing, prepare runs on an idle player and throws
            // IllegalStateException. datas then stays null and the total stays "00:00".
            if (mp3File.exists()) {

                player.setDataSource(mp3File.toString());
            }
            player.prepare();

            // 90000 ms of audio becomes 90000 / 500 = 180 slots.
            datas = getDatas(player.getDuration());

            toatTimeStr = Listener.formatTime(player.getDuration() / 1000);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (player.isPlaying()) {
                    pause();
                    playBtn.setText("开始");
                } else {
                    // Without loaded data, a tap does nothing.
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
        // 100 ms until the first refresh, then every 500 ms from playR.
        handler.postDelayed(playR, 100);
    }
    private void pause() {
        // Only a playing player is paused, while pending refreshes are always cleared.
        if (player.isPlaying())
            player.pause();
        handler.removeCallbacks(playR);
    }
    private void setRate(int time) {

        mPlaydemoView.setTime(time);
        String timeString = Listener.formatTime(time / 1000);
        // For 2400 ms the clock shows 2 seconds and slot 2400 / 500 = 4 is read.
        setRate(time / 500, timeString);
    }
    private void setRate(int id, String time) {

        timingTv.setText(time + "/" + toatTimeStr);

        // An out-of-range slot still updates the clock, but the rate and contraction labels keep
        // their old text.
        if (id < datas.length && id >= 0) {
            Listener.TimeData data = datas[id];
            // Heart rates outside 50–210, such as the 0 of filler slots, show the placeholder
            // string.
            if (data.heartRate >= 50 && data.heartRate <= 210) {
                rateTv.setText(String.valueOf(data.heartRate));
            } else {
                rateTv.setText(getString(R.string.data_none));
            }
            tocoTv.setText(String.valueOf(data.tocoWave));

        }

    }
    /**
     * Reads 6-byte records (heart rate, an unused byte, movement wave, contraction wave, status1,
     * status2) and keeps every second one. Movements flagged in status1 are added to beatTimes.
     */
    private Listener.TimeData[] getDatas(long times) {
        int num = (int) (times / 500);// 0.5s一组数据
        Listener.TimeData[] datas = new Listener.TimeData[num];
        String str = fhrFile.getPath();
        int id = 0;
        boolean isSecond = true;// 每两组数据只取第二组
        try {
            FhrHeader header = new FhrHeader();

            header.readFromFile(new File(str));

            FileInputStream fs = new FileInputStream(str);
            // Skips the header bytes so the first read starts at record data.
            if (header.isHaveHead()) {
                fs.skip(header.length);// 跳过文件头
            }
            // 1020 bytes is 170 whole records, of which 85 are kept.
            byte[] readbytes = new byte[1020];
            int nums = fs.read(readbytes);

            readLoop:
            while (nums > 0) {
                // Stepping 6 bytes at a time, with the last start at nums - 6, keeps every read
                // inside the bytes returned.
                for (int i = 0; i <= nums - 6; i = i + 6) {

                    // isSecond carries over between reads. Records 0, 2 and 4 are skipped, and 1,
                    // 3 and 5 fill slots 0, 1 and 2.
                    isSecond = !isSecond;
                    if (!isSecond) {
                        continue;
                    }

                    // Records beyond the audio length are ignored.
                    if (id >= num) {
                        break readLoop;
                    }
                    datas[id] = new Listener.TimeData();
                    datas[id].heartRate = (readbytes[i] & 0xff);
                    datas[id].afmWave = (readbytes[i + 2] & 0xff);
                    datas[id].tocoWave = (readbytes[i + 3] & 0xff);
                    datas[id].status1 = (readbytes[i + 4] & 0xff);
                    datas[id].status2 = (readbytes[i + 5] & 0xff);
                    // status1 bit 0x08 marks a movement that counts toward beatTimes, and bit 0x04
                    // sets beatBd.
                    if ((datas[id].status1 & 0x08) != 0) {
                        datas[id].beatZd = 1;
                    } else {
                        datas[id].beatZd = 0;
                    }
                    if ((datas[id].status1 & 0x04) != 0) {
                        datas[id].beatBd = 1;
                    } else {
                        datas[id].beatBd = 0;
                    }
                    if (datas[id].beatZd == 1) {
                        beatTimes++;

                    } else {
                        datas[id].beatZd = 0;
                    }
                    id++;
                }
                nums = fs.read(readbytes);
            }
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 若没有数据,填充空数据
            for (int i = id; i < num; i++) {
                // This runs after a normal read and after an IOException alike, so callers never
                // see a null slot. An unreadable file gives an all-placeholder array.
                datas[i] = new Listener.TimeData(0, 0);
            }
        }
        return datas;
    }
    @Override
    public int layoutId() {
        return R.layout.activity_play_history;
    }

}
