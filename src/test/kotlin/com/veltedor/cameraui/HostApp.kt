package com.veltedor.cameraui

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.robolectric.Robolectric

/**
 * The app as Robolectric hosts it (robolectric.properties): a phone installs the manifest's
 * content providers (Firebase, WorkManager's startup, FileProvider) before Application.onCreate;
 * Robolectric doesn't, so this does it first.
 */
class HostApp : App() {
    override fun onCreate() {
        // A phone starts each process afresh; Robolectric keeps FileProvider's static path cache from the last test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        super.onCreate()
    }
}
