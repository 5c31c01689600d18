package com.garravel.app

import android.app.Activity
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider

/**
 * The start: runs the app in Robolectric as a provisioned device does, presses the digit keys given
 * in -Dkeys one after another and prints the screen. Not a test: the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartKiosk {

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        makeDeviceOwner()
        enableAdmin()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        press(activity, System.getProperty("keys", ""))

        for (id in listOf(R.id.titleText, R.id.instructionText, R.id.pinDisplay, R.id.errorText)) {
            if (activity.visibility(id) == View.VISIBLE) println(activity.text(id))
        }
    }
}
