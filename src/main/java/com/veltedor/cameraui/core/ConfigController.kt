/*
 * Reads build-configured flags and strings from the app's resources; each call reads the resource
 * again and caches nothing, and the pro_version and enable_in_app flags decide billing behaviour
 * elsewhere.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R

class ConfigController(val context: Context) {
    companion object {
        fun instance(context: Context) = context.applicationContext.let { app ->
            (app as App).configController()
        }
    }

    fun proVersion() =
        context.resources.getBoolean(R.bool.pro_version)

    fun enabledInApp() =
        context.resources.getBoolean(R.bool.enable_in_app)

    fun firstVersionWithInApp() =
        context.getString(R.string.first_version_with_in_app)

    fun documentProcessorClass() =
        context.getString(R.string.document_processor)
}
