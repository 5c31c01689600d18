package com.garravel.app

import android.app.Activity
import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests and the start share: the device's parts and the app's keys.

val app: Application get() = RuntimeEnvironment.getApplication()

val dpm: DevicePolicyManager get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

val admin get() = DeviceAdminReceiverImpl.getComponentName(app)

/** Makes the app device owner, as `dpm set-device-owner` does, without enabling its admin. */
fun makeDeviceOwner() {
    shadowOf(dpm).setDeviceOwner(admin)
}

/** Sends a broadcast to the application and lets its receivers run. */
fun broadcast(intent: Intent, permission: String? = null) {
    app.sendBroadcast(intent, permission)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The broadcast the system sends the app's admin receiver when it is enabled. */
fun enableAdmin() = broadcast(
    Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin),
    android.Manifest.permission.BIND_DEVICE_ADMIN
)

private val digitButtons = listOf(
    R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
    R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
)

/** Presses the digit keys of the screen in turn. */
fun press(activity: Activity, digits: String) {
    for (digit in digits) activity.findViewById<TextView>(digitButtons[digit - '0']).performClick()
}

fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.visibility(id: Int) = findViewById<TextView>(id).visibility
