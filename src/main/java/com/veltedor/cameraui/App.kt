/*
 * Application class that installs multidex, creates its service controllers lazily, starts the
 * remote config fetch and billing at launch, and logs an analytics event whenever any activity of
 * the process resumes. The controllers are reached through the accessor methods, and each is built
 * the first time it is used. The static app reference is set in onCreate, so it cannot be read
 * before the application is created. app(context) reaches the same instance by casting a context's
 * application context.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.veltedor.cameraui.core.AppServicesController
import com.veltedor.cameraui.core.BannerController
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.RemoteConfigController
import com.google.firebase.analytics.FirebaseAnalytics

open class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    /**
     * Each lazy controller is built with the application as its context on first access. Only
     * remote config and billing are touched in onCreate; payments is first touched on the first
     * activity resume, and the rest wait for their accessors.
     */
    private val configController by lazy { ConfigController(this) }
    private val remoteConfigController by lazy { RemoteConfigController(this) }
    private val rateManager by lazy { RateNotificationManager(this) }

    private val billingController by lazy { BillingController(this) }
    private val bannerController by lazy { BannerController(this) }
    private val paymentsUtils by lazy { PaymentsUtils(this) }

    private val appServicesController by lazy { AppServicesController(this) }

    /**
     * Reads before onCreate get "temp"; onCreate then replaces it with two string resources joined
     * together.
     */
    var packageNameFromRes = "temp"

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext, before onCreate, so classes from secondary dex files can
        // load by the time the controllers are first touched.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the calls below, so anything reading App.app during them finds
        // it set; the lateinit property throws if read earlier.
        app = this
        packageNameFromRes = getString(R.string.a) + getString(R.string.b)
        remoteConfigController.fetchAndActivate()
        billingController.init()
        // From here on this object receives callbacks for every activity in the process, though
        // only onActivityResumed does any work.
        registerActivityLifecycleCallbacks(this)
        // Use the Aalto StAX implementation for XML streaming
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")
    }

    fun rateManager() = rateManager

    fun billingController() = billingController

    fun remoteConfigController() = remoteConfigController

    fun configController() = configController

    fun bannerController() = bannerController

    fun paymentsUtils(): PaymentsUtils {
        return paymentsUtils
    }

    fun appServicesController(): AppServicesController {
        return appServicesController
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // This runs on every resume of any activity, and always before isBought() is read for the
        // event below.
        paymentsUtils.checkAvailableSettings()
        FirebaseAnalytics.getInstance(this).logEvent(
            "pdf_activity_resumed",
            Bundle().apply {
                putString("app_id", packageName)
                putBoolean("premium", paymentsUtils.isBought())
            }
        )
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object {

        lateinit var app: App
            private set

        /**
         * This works from any context in the process because applicationContext returns the single
         * App instance; the cast fails if the application class is not App.
         */
        fun app(context: Context): App {
            return context.applicationContext as App
        }
    }
}
