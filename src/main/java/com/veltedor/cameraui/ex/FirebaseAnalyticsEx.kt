/*
 * Lets logEvent be called with only an event name, passing a null bundle.
 */
package com.veltedor.cameraui.ex

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

@Suppress("NOTHING_TO_INLINE")
inline fun FirebaseAnalytics.logEvent(event: String, bundle: Bundle? = null) =
    logEvent(event, bundle)
