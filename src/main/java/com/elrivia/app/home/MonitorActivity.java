/*
 * Runs one fetal monitoring session against a Bluetooth device. It binds a Bluetooth service
 * chosen by the "device_type" extra, takes status codes and samples through mCallback, and shows
 * heart rate, contraction, movement count and battery with a trend chart. Callbacks become handler
 * messages on the main thread: MSG_SERVICE_DATA stores the latest values and sets hasNewData,
 * which a 100 ms timer in DataThread consumes to add chart beats and post REFRESH for the text
 * views. The start button sets isSave and, once storage permissions are granted, startJiance names
 * the session and starts the service's recording. While isSave is true each sample appends ten
 * ints to mData. Stopping after at least two minutes lets upData write mData as JSON and pass it,
 * with the recorded mp3, to FileUpdata.
 */
package com.elrivia.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.caltezo.AppManager;
import com.caltezo.BaseActivity;
import com.caltezo.utils.DialogUtils;
import com.caltezo.utils.Klog;
import com.caltezo.utils.StringUtils;
import com.caltezo.view.BackTitleBarView;
import com.caltezo.view.Listener;
import com.caltezo.view.MonitorView;
import com.elrivia.app.FileUpdata;
import com.elrivia.app.R;
import com.elrivia.app.service.BLEBluetoothService;
import com.elrivia.app.service.BluetoothBaseService;
import com.google.gson.Gson;
import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.help.Utils;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both are strings built from the day count in initBlueData; they feed the week label and the
     * session file name.
     */
    private String week,day;
    /**
     * Read and written only inside DataThread's timer task, on the Timer's own thread.
     */
    private int tickParity;
    /**
     * Written by the handler on MSG_SERVICE_DATA and read both by the timer task and by the
     * REFRESH case; they keep the last received values until the next sample replaces them.
     */
    private int heartRate, tocoWave, afmWave;   //胎心率、宫缩、胎动波形
    /**
     * These codes share one handler switch with MSG_SERVICE_INFOR, MSG_SERVICE_DATA and REFRESH,
     * so all seven values must stay distinct or two cases would collide.
     */
    public static final int CONNECT_SUCCESS = 4, RECONNECT_BLUE_BLE = 6, RECONNECT_BLUE_SPP = 5, BLUETOOTH_DISCONNECT = 7; //连接蓝牙成功、重连蓝牙、蓝牙断开
    private final int MSG_SERVICE_INFOR = 1, MSG_SERVICE_DATA = 2;  //事件消息
    public final int REFRESH = 3;

    private MonitorView mMonitorView;   // 趋势图

    private TextView serviceInfor = null;
    private BluetoothBaseService mBluetoothBaseService = null;              // 蓝牙服务
    /**
     * This same list instance is handed to mMonitorView in initView, so the chart and this
     * activity refer to one list.
     */
    private LinkedList<Listener.TimeData> dataList = new LinkedList<>();    // 胎心趋势图数据

    /**
     * status1 is packed from flag bits in dispData and passed into each TimeData the timer task
     * builds; status2 is packed in the same place.
     */
    public byte status1 = 0, status2 = 0;
    public byte afmFlag = 0;                                                // 自动胎动标识
    /**
     * Incremented in dispData for every sample whose afmFlag is 1, whether or not a session is
     * being recorded.
     */
    public int afmCount = 0;                                                // 自动计数
    /**
     * Set to true right after bindService is called and back to false in unbindBluerService.
     */
    public boolean serveiceBindFlag = false;                                // 是否已绑定服务
    private boolean isListen = false;
    private String device_type = null;
    private String formatTime;
    /**
     * Built in startJiance as phone + "_" + week + "_" + day + "_" + beginDate. For example, week
     * "5", day "3" and beginDate 1000 give "<phone>_5_3_1000". The same name is passed to
     * recordStart and is later used for the mp3 and the "_fhr.json" file in upData.
     */
    private String fileNamel;

    /**
     * Set on the main thread by MSG_SERVICE_DATA and cleared on the Timer thread; volatile makes
     * the set visible to the timer task.
     */
    private volatile boolean hasNewData = false;  // 读取到新数据的标志
    /**
     * Counts the chart beats added by the timer task; formatTime is built from half of it.
     */
    private int timeCount = 0;

    private BluetoothDevice mBtDevice;
    private BackTitleBarView btbv;
    private TextView timingTv, tvTXData, tvStart, tvStop, tvTD, tvTDData, reconnectBlueTv, afmTv, fhrTv,
            tocoTv, tvGsfw, tvGSData;
    private ImageView ivDL;
    /**
     * Replaced on every CONNECT_SUCCESS. A cancelled java.util.Timer cannot be scheduled again, so
     * each connection needs a new instance.
     */
    private DataThread dataThread;
    private AlertDialog noteDialog;
    /**
     * True from the start button press until upData runs or the permission request is denied. It
     * gates sample recording in dispData, chart beats in the timer task and the title-bar back
     * arrow.
     */
    private boolean isSave = false;
    /**
     * Set in startJiance; the stop button measures the elapsed session time from it, and upData
     * sends it as "begindate" and as the upload's begin time.
     */
    private long beginDate;//开始监测时间
    /**
     * A flat list with ten ints per sample, appended in dispData in the order that the key map in
     * upData indexes them; startJiance clears it.
     */
    private List<Integer> mData = new ArrayList<>();
    private String userEquipmentId;//设备ID

    @Override
    public int layoutId() {
        // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.activity_monitor;
    }

    /**
     * Must run before bindBlueService, which chooses the service class from device_type, and
     * before initView reads week, day and mBtDevice.
     */
    private void initBlueData() {
        String date = getIntent().getStringExtra("date");//监测日期
        TextView tvDate = findViewById(R.id.tvDate);
        tvDate.setText(date);
        long dayCount = StringUtils.dayCount(date);
        // Integer division and remainder by 7: a day count of 38 gives week "5" and day "3".
        week = dayCount / 7 + "";
        day = dayCount % 7 + "";
        userEquipmentId = getIntent().getStringExtra("devId");
        // initView calls getAddress on this device without a null check, so the extra is expected
        // to be present.
        mBtDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        device_type = getIntent().getStringExtra("device_type");
    }

    @Override
    public void initView() {
        initBlueData();
        bindBlueService();

        btbv = findViewById(R.id.btbv);
        // The title-bar back arrow is refused while a session is being recorded; otherwise back()
        // stops everything and finishes.
        btbv.setBarTitle("听胎音").getBackImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSave) {// 监测中
                    ToastUtils.showShort("监测中，切换界面请先停止监测");
                    return;
                }
                back();
            }
        });

        timingTv = findViewById(R.id.tvTime);
        ((TextView) findViewById(R.id.tvWeek)).setText(week + "周" + day + "天");//孕周数据
        ((TextView) findViewById(R.id.tvDevNum)).setText(mBtDevice.getAddress());//设备地址
        tvTXData = findViewById(R.id.tvTXData);
        ivDL = findViewById(R.id.ivDL);
        tvStart = findViewById(R.id.tvStart);
        tvTD = findViewById(R.id.tvTD);
        tvGsfw = findViewById(R.id.tvGsfw);
        tvStop = findViewById(R.id.tvStop);
        tvGSData = findViewById(R.id.tvGSData);
        tvTDData = findViewById(R.id.tvTDData);
        reconnectBlueTv = findViewById(R.id.reconnectBlueTv);
        serviceInfor = findViewById(R.id.service_info);
        afmTv = findViewById(R.id.afm);
        fhrTv = findViewById(R.id.fhr);
        tocoTv = findViewById(R.id.toco);

        mMonitorView = findViewById(R.id.fhrview);
        mMonitorView.setDataList(dataList);
        tvTD.setOnClickListener(this);
        tvGsfw.setOnClickListener(this);
        // The choice depends on elapsed milliseconds. Under 120000 it shows type 2, which only
        // offers to continue. Under 1200000 it shows type 1, whose confirm runs upData. Otherwise
        // it shows type 3, whose confirm also runs upData. For example, 5 minutes is 300000 ms and
        // gives type 1.
        tvStop.setOnClickListener(new View.OnClickListener() {//结束监测数据
            @Override
            public void onClick(View v) {
                //小于两分钟
                if (System.currentTimeMillis() - beginDate < 2 * 60 * 1000) {
                    showDialogs("监测时间不足2分钟，不能上传数据。", 2);
                } else {
                    if (System.currentTimeMillis() - beginDate < 20 * 60 * 1000) {//大于两分钟小于20分钟
                        showDialogs("确定完成本次监测吗？监测未满20分钟，可能会影判读结果！", 1);
                    } else {//大于20分钟
                        showDialogs("确定完成本次监测吗？", 3);
                    }
                }
            }
        });
        tvStart.setOnClickListener(new View.OnClickListener() {//开始监测
            @Override
            public void onClick(View v) {
                // isSave is set before permissions are checked; onRequestPermissionsResult sets it
                // back if they are denied.
                isSave = true;
                tvStop.setVisibility(View.VISIBLE);
                tvStart.setVisibility(View.GONE);
                isPermissions();
            }
        });

    }

    /**
     * Stops an active recording before cancelling the service, then cancels the timer, clears the
     * chart and finishes through AppManager.
     */
    private void back() {
        if (mBluetoothBaseService != null && mBluetoothBaseService.getRecordStatus()) {
            mBluetoothBaseService.recordFinished();
        }
        if (mBluetoothBaseService != null) {
            mBluetoothBaseService.cancel();
        }
        if (dataThread != null) {
            dataThread.stopSelf();
            mMonitorView.clear();
        }
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Runs the same shutdown steps as back(), then packages the session instead of finishing at
     * once; the activity is finished only from the success dialog.
     */
    private void upData() {

        if (mBluetoothBaseService != null && mBluetoothBaseService.getRecordStatus()) {
            mBluetoothBaseService.recordFinished();
        }
        if (mBluetoothBaseService != null) {
            mBluetoothBaseService.cancel();
        }
        if (dataThread != null) {
            dataThread.stopSelf();
            mMonitorView.clear();
        }


        // The UI returns to its idle state, so the start button could begin another session.
        isSave = false;
        tvStop.setVisibility(View.GONE);
        tvStart.setVisibility(View.VISIBLE);

        // Names each of the ten slots per sample by its index, matching the append order in
        // dispData. Slot 8 is "charge" and slot 9 is "tocoreset".
        Map map = new HashMap();
        map.put("fhr1", 0);
        map.put("fhr2", 1);
        map.put("afm", 2);
        map.put("toco", 3);
        map.put("fhrsign", 4);
        map.put("afmcount", 5);
        map.put("fmcount", 6);
        map.put("battery", 7);
        map.put("charge", 8);
        map.put("tocoreset", 9);
        // Whole seconds since beginDate: 1250400 ms gives "1250".
        long length = (System.currentTimeMillis() - beginDate) / 1000;
        String dataTime = length + "";
        Map jsonMap = new HashMap();
        jsonMap.put("type", "9p");
        jsonMap.put("key", map);
        Klog.Companion.d("-------tlong--------", mData.size() / 4 / 10);
        // Integer division of the list size: 3000 samples are 30000 ints, 30000 / 4 = 7500, and
        // 7500 / 10 = 750.
        jsonMap.put("tlong", mData.size() / 4 / 10);
        jsonMap.put("begindate", beginDate);
        jsonMap.put("data", mData);
        jsonMap.put("bluenum", mBtDevice.getName());
        Gson gson = new Gson();
        String json = gson.toJson(jsonMap);
        //生成本地Json 文件
        File file = write(Environment.getExternalStorageDirectory().getPath(), json, fileNamel);
        ArrayList<File> listFile = new ArrayList<>();
        // Points at the mp3 under the record path with the same name given to recordStart in
        // startJiance.
        listFile.add(new File(Utils.getRecordFilePath(), fileNamel + ".mp3"));
        listFile.add(file);
        // A null device id is sent as an empty string. The lambda given last shows the success
        // dialog, and its confirm finishes an activity through AppManager.
        FileUpdata.Companion.qnToken(this, userEquipmentId == null ? "" : userEquipmentId, listFile, "" + beginDate, "", dataTime, () -> {
            DialogUtils.Companion.initDialog(this).btBackground(R.drawable.shape_login_bt_bg, R.drawable.shape_line_20_bg)
                    .btColor("#ffffff", "#FFFFFF").builder("上传成功，请前往历史记录查看 \n 注：判读建议仅供参考，不能作为最终的诊断结论",
                    Gravity.CENTER).showDialog("确定", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    AppManager.getAppManager().finishActivity();
                }
            }, true);
        });
    }

    private void startJiance() {
        // mData is cleared and fileNamel rebuilt here, so each call begins a new session name and
        // data set.
        beginDate = System.currentTimeMillis();
        mData.clear(); // a new session uploads only its own records
        fileNamel = SPUtils.getInstance().getString("phone") + "_" + week + "_" + day + "_" + beginDate;

        if (mBluetoothBaseService == null) {
            Toast.makeText(this, getResources().getString(R.string.start_bluetooth_connect), Toast.LENGTH_SHORT)
            .show();
        } else {
            // Recording starts only when the service reports it is reading; otherwise only a toast
            // is shown.
            if (mBluetoothBaseService.getReadingStatus()) {
                tvStart.setVisibility(View.GONE);
                tvStop.setVisibility(View.VISIBLE);
                mBluetoothBaseService.recordStart(fileNamel);

                Toast.makeText(this, getResources().getString(R.string.record_start), Toast.LENGTH_SHORT)
                .show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.start_bluetooth_connect), Toast.LENGTH_SHORT)
                .show();
            }
        }
    }

    /**
     * type 1 and 4 show two buttons, "continue" with an empty cancel and "OK". Type 1's OK runs
     * upData and type 4's runs back(). Type 2 has a single "continue" button that does nothing,
     * and type 3 a single OK that runs upData.
     */
    private void showDialogs(String value, int type) {
        switch (type) {
            case 1:
                DialogUtils.Companion.initDialog(this).builder(value, Gravity.CENTER).btBackground(R.drawable.shape_login_bt_bg, R.drawable.shape_line_20_bg)
                        .btColor("#ffffff", "#293865").showDialog("继续监测", new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, "确定", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        upData();
                    }
                });
                break;
            case 2:
                DialogUtils.Companion.initDialog(this).builder(value, Gravity.CENTER).btBackground(R.drawable.shape_login_bt_bg, R.drawable.shape_line_20_bg)
                        .btColor("#ffffff", "#293865").showDialog("继续监测", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                }, true);
                break;
            case 3:
                DialogUtils.Companion.initDialog(this).builder(value, Gravity.CENTER).btBackground(R.drawable.shape_login_bt_bg, R.color.white)
                        .btColor("#ffffff", "#FFFFFF").showDialog("确定", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        upData();
                    }
                }, true);
                break;
            case 4:
                DialogUtils.Companion.initDialog(this).builder(value, Gravity.CENTER).btBackground(R.drawable.shape_login_bt_bg, R.drawable.shape_line_20_bg)
                        .btColor("#ffffff", "#FFFFFF").showDialog("继续监测", new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, "确定", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        back();
                    }
                });
                break;
        }
    }

    /**
     * Only "ble" selects a service class; "spp" and any other value leave serviceClass null. The
     * flag is set without checking the result of bindService.
     */
    private void bindBlueService() {
        Class<?> serviceClass = null;
        if (device_type != null) {
            if (device_type.equals("ble")) {
                serviceClass = BLEBluetoothService.class;
            } else if (device_type.equals("spp")) {
                serviceClass = null;
            }
        }
        Intent bindIntent = new Intent(this, serviceClass);
        this.bindService(bindIntent, mSCon, Context.BIND_AUTO_CREATE);
        serveiceBindFlag = true;
    }

    private void unbindBluerService() {
        // Unbinding comes first, then the service instance is cancelled and dropped so later null
        // checks see no service.
        unbindService(mSCon); // 取消活动和服务之间绑定
        serveiceBindFlag = false;

        if (mBluetoothBaseService != null) {
            mBluetoothBaseService.cancel();             // 服务取消
            mBluetoothBaseService = null;
        }
    }

    private ServiceConnection mSCon = new ServiceConnection() {

        // The binder is cast only for "ble". The service then receives the device before start()
        // and gets the callback after it; startListen only sets a flag.
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (device_type != null) {
                if (device_type.equals("ble")) {
                    mBluetoothBaseService = ((BLEBluetoothService.BluetoothBinder) service).getService();
                } else if (device_type.equals("spp")) {

                }
            }
            mBluetoothBaseService.setBluetoothDevice(mBtDevice);
            mBluetoothBaseService.start();
            mBluetoothBaseService.setCallback(mCallback);
            startListen();
        }

        public void onServiceDisconnected(ComponentName mName) {
            mBluetoothBaseService = null;
        }
    };

    /**
     * Created as a field initializer on the main thread, so this Handler runs handleMessage on the
     * main looper and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SERVICE_INFOR:
                    String infoTxt = msg.getData().getString("infor");
                    showServiceInfor(infoTxt);
                    break;
                case MSG_SERVICE_DATA:
                    heartRate = msg.getData().getInt("fhr1");
                    tocoWave = msg.getData().getInt("toco");
                    afmWave = msg.getData().getInt("afm");
                    // hasNewData is set after the three values are stored, so the timer task reads
                    // a complete sample.
                    hasNewData = true;
                    Log.e("TAG", "---heartRate=" + heartRate + "-----tocoWave=" + tocoWave + "----afmWave=" + afmWave);
                    break;
                case REFRESH:
                    // Heart rate shows only within 50 to 240 and toco within 0 to 100; a heart
                    // rate of 0 or 300 shows "--".
                    if (heartRate >= 50 && heartRate <= 240) {
                        tvTXData.setText(heartRate + "");
                    } else {
                        tvTXData.setText("--");
                    }
                    if (tocoWave <= 100 && tocoWave >= 0) {
                        tvGSData.setText(tocoWave + "");
                    } else {
                        tvGSData.setText("--");
                    }
                    if (formatTime != null) {
                        timingTv.setText(formatTime);
                    }
                    break;
                // Every successful connection starts a new DataThread in place of the last one. It
                // also dismisses the disconnect dialog if one is showing.
                case CONNECT_SUCCESS:
                    if (dataThread != null) {
                        dataThread.stopSelf();
                    }
                    dataThread = new DataThread();
                    dataThread.start();

                    reconnectBlueTv.setVisibility(View.GONE);

                    if (noteDialog != null) {
                        noteDialog.dismiss();
                    }
                    break;
                case RECONNECT_BLUE_SPP:
                    reconnectBlueTv.setVisibility(View.VISIBLE);
                    reconnectBlueTv.setText("蓝牙正在尝试连接...");
                    if (mBluetoothBaseService != null) {
                        mBluetoothBaseService.reconnectBluetoothSPP();
                    }
                    break;
                case RECONNECT_BLUE_BLE:
                    reconnectBlueTv.setVisibility(View.VISIBLE);
                    reconnectBlueTv.setText("蓝牙正在尝试连接...");
                    if (mBluetoothBaseService != null) {
                        mBluetoothBaseService.reconnectBluetoothBLE();
                    }
                    break;
                case BLUETOOTH_DISCONNECT:
                    // The dialog's OK cancels the service and finishes this activity; the timer is
                    // stopped here so no more beats are added meanwhile.
                    noteDialog("读取数据异常，蓝牙断开");
                    if (dataThread != null) {
                        dataThread.stopSelf();
                    }
                    reconnectBlueTv.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Service callbacks. dispInfor and dispServiceStatus only post handler messages, while
     * dispData also sets view contents directly.
     */
    BluetoothBaseService.Callback mCallback = new BluetoothBaseService.Callback() {
        @Override
        public void dispInfor(String infor) {
            Message msg = Message.obtain();
            Bundle bl = new Bundle();
            bl.clear();
            bl.putString("infor", infor);
            msg.setData(bl);
            msg.what = MSG_SERVICE_INFOR;
            handler.sendMessage(msg);
        }

        @Override
        public void dispServiceStatus(String msg) {
            if (msg != null) {
                // "0" means connected, "-1" asks for a BLE reconnect, "-2" an SPP reconnect and
                // "-3" a disconnect; null or any other string is ignored.
                if (msg.equals("0")) {  //服务启动成功
                    handler.sendEmptyMessage(CONNECT_SUCCESS);
                } else if (msg.equals("-1")) {  //蓝牙连接断开
                    handler.sendEmptyMessage(RECONNECT_BLUE_BLE);
                    // Every "-1" creates another detector with its own Timer; an earlier detector
                    // is not cancelled here.
                    DataLostDetector dataLostDetector = new DataLostDetector();  //25s超时没收到数据断开连接
                    dataLostDetector.startCounter();
                } else if (msg.equals("-2")) {
                    handler.sendEmptyMessage(RECONNECT_BLUE_SPP);
                } else if (msg.equals("-3")) {
                    handler.sendEmptyMessage(BLUETOOTH_DISCONNECT);
                }
            }
        }

        @Override
        public void dispData(FhrData fhrdata) {
            // Shifts bind tighter than &, so the bits are: fhrSignal in bits 0–1, afmFlag in bit
            // 2, fmFlag in bit 3 and tocoFlag in bit 4. fhrSignal 2, afmFlag 1, fmFlag 0 and
            // tocoFlag 1 give 2 + 4 + 0 + 16 = 22.
            status1 = (byte) (((fhrdata.fhrSignal & 0x03) + (fhrdata.afmFlag << 2 & 0x04) + (fhrdata.fmFlag << 3 & 0x08) + (fhrdata.tocoFlag << 4 & 0x10)));
            // devicePower fills bits 0–2 and the four presence flags fill bits 4–7. Power 3 with
            // all four flags set is 3 + 16 + 32 + 64 + 128 = 243, which the byte cast turns into
            // -13.
            status2 = (byte) (((fhrdata.devicePower & 0x07) + (fhrdata.isHaveFhr1 << 4 & 0x10) + (fhrdata.isHaveFhr2 << 5 & 0x20) + (fhrdata.isHaveToco << 6 & 0x40) + (fhrdata.isHaveAfm << 7 & 0x80)));

            afmFlag = fhrdata.afmFlag;
            if (afmFlag == 1) {
                afmCount++;
                mMonitorView.addAutoBeat();
                afmTv.setText("" + afmCount);
            }

            Message msg = Message.obtain();
            Bundle bl = new Bundle();
            bl.clear();

            //设置电量
            switch (fhrdata.devicePower) {
                // Any power value other than 1 to 4, including 0, shows the icon_dl0 image.
                default:
                    ivDL.setImageResource(R.mipmap.icon_dl0);
                    break;
                case 1:
                    ivDL.setImageResource(R.mipmap.icon_dl1);
                    break;
                case 2:
                    ivDL.setImageResource(R.mipmap.icon_dl2);
                    break;
                case 3:
                    ivDL.setImageResource(R.mipmap.icon_dl3);
                    break;
                case 4:
                    ivDL.setImageResource(R.mipmap.icon_dl4);
                    break;
            }

            // Samples are kept, and the handler is notified, only while recording; outside a
            // session the readouts and chart therefore stay unchanged.
            if (isSave) {//开始监测
                mData.add(fhrdata.fhr1);
                mData.add(fhrdata.fhr2);
                mData.add(fhrdata.afm);
                mData.add(fhrdata.toco);
                mData.add((int) fhrdata.fhrSignal);
                mData.add((int) fhrdata.afmFlag);
                mData.add((int) fhrdata.fmFlag);
                mData.add((int) fhrdata.devicePower);
                // Under the key map in upData this constant fills index 8, "charge", and tocoFlag
                // goes to index 9, "tocoreset".
                mData.add(0);//宫缩加强标记位
                mData.add((int) fhrdata.tocoFlag);
                // The bundle carries more keys than the handler reads; MSG_SERVICE_DATA uses only
                // fhr1, toco and afm.
                bl.putInt("fhr1", fhrdata.fhr1);
                bl.putInt("toco", fhrdata.toco);
                bl.putInt("afm", fhrdata.afm);
                bl.putInt("fhrSignal", fhrdata.fhrSignal);
                bl.putInt("devicePower", fhrdata.devicePower);
                bl.putInt("isHaveFhr1", fhrdata.isHaveFhr1);
                bl.putInt("isHaveToco", fhrdata.isHaveToco);
                bl.putInt("isHaveAfm", fhrdata.isHaveAfm);
                msg.setData(bl);
                msg.what = MSG_SERVICE_DATA;
                handler.sendMessage(msg);
            }
        }
    };

    public void showServiceInfor(String infor) {
        serviceInfor.setText(infor);
    }

    /**
     * run() only schedules the TimerTask and returns, so every tick runs on the Timer's own thread
     * rather than this Thread. Each instance owns its Listener and Timer, and stopSelf cancels
     * both and drops any queued REFRESH.
     */
    private class DataThread extends Thread {
        Listener listener = new Listener();
        Timer timer = new Timer();

        public DataThread() {
            super();
        }

        public void run() {
            // No initial delay, then one tick every 100 ms. A tick consumes new data at most once,
            // so at most 10 samples a second are taken and, with the parity, at most 5 chart
            // beats.
            timer.schedule(timerTask, 0, 100);
        }

        public void stopSelf() {
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            handler.removeMessages(REFRESH);  //移除待处理的刷新消息
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Only MSG_SERVICE_DATA sets the flag, and it is sent only while isSave is true,
                // so ticks outside a session do nothing.
                if (true == hasNewData) {  //收到新数据后才刷新
                    hasNewData = false;
                    // tickParity flips on every tick that has new data, so only every second such
                    // tick adds a beat to the chart.
                    if (tickParity == 0) {
                        tickParity = 1;
                    } else {
                        tickParity = 0;
                    }
                    if (tickParity == 0) {
                        timeCount++;
                        int isTocoReset = 0;
                        // The tocoreset argument is always 0 here and the fifth argument is fixed
                        // at 0; status1 is whatever the most recent dispData packed.
                        Listener.TimeData timeData = new Listener.TimeData(heartRate, tocoWave, afmWave, status1, 0, isTocoReset);
                        if (isSave) {
                            mMonitorView.addBeat(timeData);
                            listener.addBeat(timeData);
                            // Uses half the beat count, so timeCount 7 gives formatTime(3).
                            formatTime = Listener.formatTime(timeCount / 2);
                            handler.sendEmptyMessage(REFRESH);

                        }
                    }
                }
            }
        };
    }

    /**
     * Sets isListen on the first call; later calls change nothing.
     */
    private void startListen() {
        if (!isListen) {
            isListen = true;
        }
    }

    /**
     * The listener reads the noteDialog field, which holds this dialog by the time OK can be
     * pressed. OK cancels and drops the service, then finishes this activity.
     */
    private void noteDialog(String infor) {
        noteDialog = new AlertDialog.Builder(this)
        .setMessage(infor)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                noteDialog.dismiss();
                if (mBluetoothBaseService != null) {
                    mBluetoothBaseService.cancel();
                    mBluetoothBaseService = null;
                }
                MonitorActivity.this.finish();
            }
        })
        .create();
        // Touches outside the dialog do not close it.
        noteDialog.setCanceledOnTouchOutside(false);
        noteDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTD:
                if (mBluetoothBaseService == null || dataThread == null) {
                    Toast.makeText(this, getResources().getString(R.string.start_bluetooth_connect), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }
                // dataThread is created by a CONNECT_SUCCESS message. The manual beat count is kept
                // in its Listener.
                dataThread.listener.beatTimes++;
                mMonitorView.addSelfBeat();
                // Each tap adds one to the manual count, marks the chart and calls setFM on the
                // service before the count is shown.
                mBluetoothBaseService.setFM();
                tvTDData.setText(Integer.toString(dataThread.listener.beatTimes));
                break;
            case R.id.tvGsfw:
                if (mBluetoothBaseService == null) {
                    Toast.makeText(this, getResources().getString(R.string.start_bluetooth_connect), Toast.LENGTH_SHORT)
                    .show();
                    return;
                }
                // The chart mark is added first, then setTocoReset(1) is sent to the service.
                mMonitorView.addTocoReset();
                if (mBluetoothBaseService != null)
                    mBluetoothBaseService.setTocoReset(1);
                break;

        }
    }

    /**
     * 判断退出键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the default handling. Back cancels the service and finishes,
        // and returning true marks the key as handled.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBluetoothBaseService != null) {
                mBluetoothBaseService.cancel();
            }
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped before unbinding so no tick posts to the handler after the service
        // is dropped.
        if (dataThread != null) {
            dataThread.stopSelf();
        }
        unbindBluerService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; files that already exist with a non-zero length are skipped, so
        // repeated calls copy only what is missing.
        copyFilesFassets(this, "localAudio", getRecordDir()
        .getAbsolutePath());//复制本地音频到记录目录

    }

    /**
     * Creates taltavel/example under external storage one level at a time. The return value of
     * mkdir is not checked.
     */
    public static File getRecordDir() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "taltavel");
        if (!appDir.isDirectory()) {
            appDir.mkdir();
        }

        appDir = new File(appDir, "example");
        if (!appDir.isDirectory()) {
            appDir.mkdir();
        }
        return appDir;
    }

    /**
     * Recurses through assets: a path whose listing has entries is treated as a directory and
     * mirrored under newPath, and anything else as a file. For example, "localAudio/a.mp3" is
     * copied to newPath + "/a.mp3". An empty asset directory is treated as a file, its open fails,
     * and every exception is swallowed by the empty catch.
     */
    static void copyFilesFassets(Context context, String oldPath, String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);// 获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {// 如果是目录
                File file = new File(newPath);

                file.mkdirs();// 创建目录
                for (String fileName : fileNames) {
                    copyFilesFassets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {// 如果是文件
                File file = new File(newPath);
                if (file.exists() && file.length() > 0) {
                    return;
                }
                InputStream is = context.getAssets().open(oldPath);

                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteCount = 0;

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
                    fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                }
                fos.flush();// 刷新缓冲区
                is.close();
                fos.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The first tick comes 25 s after startCounter and then every 25 s. A tick sets the service's
     * data-lost flag if it reads false. If the flag still reads true at a later tick, the timer is
     * cancelled and BLUETOOTH_DISCONNECT is posted. While the service is null, ticks do nothing
     * and the timer keeps running.
     */
    private class DataLostDetector {
        Timer timer = new Timer();

        public void startCounter() {
            if (timer != null) {
                timer.schedule(new MyTimerTread(), 25000, 25000);
            }
        }

        class MyTimerTread extends TimerTask {
            @Override
            public void run() {
                if (mBluetoothBaseService != null) {

                    if (!mBluetoothBaseService.isDataLostFlag()) {
                        mBluetoothBaseService.setDataLostFlag(true);
                    } else {
                        if (timer != null) {
                            timer.cancel();
                        }
                        handler.sendEmptyMessage(BLUETOOTH_DISCONNECT);  //超时仍无数据，按蓝牙断开处理
                    }
                }
            }
        }
    }

    /**
     * 胎心数据写入JSON
     *
     * @param path     存储路径
     * @param json json内容
     * @param fileName 文件名
     * @return 写入的json文件
     */
    private File write(String path, String json, String fileName) {
        // The name is fileName + "_fhr.json" under path. Exceptions are only printed, so the
        // returned File may be missing or partly written.
        File file = new File(path, fileName + "_fhr.json");//新建一个json文件
        System.out.println("----数据存储路径---" + file.getPath());
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(json.getBytes());// 写入json文件
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private int readOrWrite = 2;

    /**
     * Both storage permissions must already be granted to start at once; otherwise startJiance
     * runs later from onRequestPermissionsResult.
     */
    private void isPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startJiance();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, readOrWrite);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == readOrWrite) {
            // Only the first result is checked. It belongs to WRITE_EXTERNAL_STORAGE, the first
            // entry in the requested array.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startJiance();
            } else {
                // Monitoring does not start: the start button comes back.
                isSave = false;
                tvStop.setVisibility(View.GONE);
                tvStart.setVisibility(View.VISIBLE);
                ToastUtils.showShort("请开启权限！");
            }
        }

    }
}
