/*
 * Finds a banner layout's name, title, icon and install views once, at construction, so callers
 * can fill them in directly.
 */
package com.veltedor.cameraui.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltedor.cameraui.R

class AppBannerViewHolder(val view: View) {
    val appName: TextView = view.findViewById(R.id.appBannerName)
    val title: TextView = view.findViewById(R.id.appBannerTitle)
    val icon: ImageView = view.findViewById(R.id.appBannerIcon)
    val install: View = view.findViewById(R.id.appBannerInstall)
}
