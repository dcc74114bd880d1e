package com.veltedor.cameraui.core

import android.app.Activity
import com.karumi.dexter.Dexter

class PermissionHolder(private val activity: Activity) {

    /**
     * The callback gets true only when the permission is granted.
     */
    fun request(permission: String, callback: (Boolean) -> Unit) {
        Dexter.withActivity(activity)
            .withPermissions(permission)
            .withListener(PermissionRequestListener(listOf(permission), GrantedCallback(callback), DeclinedCallback(callback)))
            .check()
    }
}
