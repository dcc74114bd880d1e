/*
 * Reports whether Google Play services can be used on this device. Any result other than SUCCESS
 * counts as unavailable, including services that are installed but need an update.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class AppServicesController(val context: Context) {
    companion object {
        fun instance(context: Context) = App.app(context).appServicesController()
    }

    fun isGmsAvailable() =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
