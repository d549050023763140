package com.elrivia.app.home

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.elrivia.app.R
import com.elrivia.app.TestSupport
import com.elrivia.app.main.MainActivity
import com.elrivia.app.service.BLEBluetoothService
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stub.device.FetalMonitor
import stub.server.StubServer
import java.io.File
import java.time.Duration

// Helpers of the device tests: the monitor stand-in and the host's part (permissions, service binding, media).

val app get() = RuntimeEnvironment.getApplication()
val server get() = TestSupport.server!!
val userId: String get() = SPUtils.getInstance().getString("userId")

fun login() {
    TestSupport.server
    TestSupport.reset()
    TestSupport.loginAs(StubServer.USER_PHONE)
}

fun monitor(mac: String) = FetalMonitor(mac, "FM-" + mac.takeLast(2)).also { it.switchOn() }

fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

/** Robolectric binds a service only to the binder it is given: the real service, created as Android does. */
fun serveService() {
    val service = Robolectric.setupService(BLEBluetoothService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BLEBluetoothService::class.java), service.onBind(Intent()))
}

/** The server links the device to the seeded user as bindDev does; returns its id. */
fun bindOnServer(monitor: FetalMonitor): String = synchronized(server) {
    val d = StubServer.Device()
    d.id = "dev-" + monitor.device.address
    d.mac = monitor.device.address
    d.equipmentName = monitor.device.name
    d.userId = userId
    d.doctorId = "1"
    server.devices.removeIf { it.mac == d.mac }
    server.devices.add(d)
    d.id
}

fun boundCount() = synchronized(server) { server.devices.count { it.userId == userId } }.toString()

/** MediaPlayer plays nothing here: it is told the real length of the mp3 (CBR 32 kbit/s as JNIMp3eNCODE writes). */
fun mediaDurations() = ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource ->
    ShadowMediaPlayer.MediaInfo((File(ReflectionHelpers.getField<String>(ds, "dataSource")).length() / 4).toInt(), 0)
}

fun mainTab(item: Int): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(R.id.design_navigation_view).selectedItemId = item
    TestSupport.idle()
    return main
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

fun Intent.target() = component!!.className

/** The row of a list that shows [text]. */
fun RecyclerView.row(text: String): View {
    idleFor(100)
    return (0 until childCount).map { getChildAt(it) }.first { text in TestSupport.texts(it) }
}

fun find(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text && root.isShown -> root
    root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

fun dialogText() = TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString(" ")

fun clickInDialog(text: String) {
    find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
    TestSupport.idle()
}

/** The intent the lists open the monitor screen for [monitor] with. */
fun monitorIntent(monitor: FetalMonitor): Intent = Intent(app, MonitorActivity::class.java)
    .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, monitor.device).putExtra("device_type", "ble")

/** Opens the monitor screen for [monitor] as the lists do; it connects through the real service. */
fun startMonitor(monitor: FetalMonitor, devId: String? = null, date: String? = null): MonitorActivity {
    grantAll()
    serveService()
    val intent = monitorIntent(monitor).putExtra("devId", devId).putExtra("date", date)
    val activity = Robolectric.buildActivity(MonitorActivity::class.java, intent).setup().get()
    idleFor(1000)
    return activity
}
