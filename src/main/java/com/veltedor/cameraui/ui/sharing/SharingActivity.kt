/*
 * Takes images handed to this screen in its launching intent and passes them to a presenter that
 * produces an output file. The presenter drives the screen through the view callbacks: init()
 * resets the progress fragment and starts the settings check and permission request that lead into
 * sharePdf(), and later calls show buttons, log analytics events, and open or share the result.
 * Button presses from the progress fragment are forwarded back to the presenter.
 */
package com.veltedor.cameraui.ui.sharing

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.veltedor.cameraui.R
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.SharingProgressFragment
import com.veltedor.cameraui.ui.SharingProgressFragmentListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import moxy.MvpAppCompatActivity
import moxy.presenter.InjectPresenter

class SharingActivity : MvpAppCompatActivity(), SharingView, SharingProgressFragmentListener {

    @InjectPresenter
    lateinit var presenter: SharingPresenter

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    private val paymentsUtils by lazy { PaymentsUtils.instance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sharing_activity)
        SettingsController.with(this).update()
    }

    override fun init() {
        // The cast assumes the fragment at this id is a SharingProgressFragment; if no fragment is
        // found, the reset is skipped.
        supportFragmentManager.findFragmentById(R.id.progressBarFragment)?.apply { (this as SharingProgressFragment).toInitialState() }
        // Sharing starts only once storage read access is granted; a denial closes the screen
        paymentsUtils.checkAvailableSettings {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) = sharePdf()

                        override fun onPermissionDenied(response: PermissionDeniedResponse) = finish()

                        // The request simply continues without showing the user any explanation
                        // first.
                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) = token.continuePermissionRequest()

                    }).check()
        }
    }

    private fun sharePdf() {
        // Throws if the activity was started without extras.
        val extras = intent.extras!!
        val singleUri = extras.get(Intent.EXTRA_STREAM) as Uri?
        val uris = extras.getStringArray(EXTRA_URIS)
        // Orientation defaults to portrait and the from-app flag to false when the extras are
        // absent.
        val isOrientationPortrait = extras.getBoolean(EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, true)
        val isFromApp = extras.getBoolean(EXTRA_FROM_APP, false)
        // A single EXTRA_STREAM Uri wins: apply returns its non-null receiver, so the array branch
        // runs only when no Uri was given. With neither extra present, nothing is shared. The
        // multiple-image path does not receive isFromApp.
        singleUri?.apply { presenter.shareOneImage(this, isOrientationPortrait, isFromApp) }
                ?: uris?.apply { presenter.shareMultipleImages(this, isOrientationPortrait) }
    }

    override fun logEvent(event: String, args: Bundle?) {
        firebaseAnalytics.logEvent(event, args)
    }

    /**
     * The activity finishes only through the callback passed to shareFile.
     */
    override fun shareFileAndFinish(outputFile: OutputFile) = SharingUtils.shareFile(outputFile, this) { finish() }

    override fun openButtonPressed() {
        presenter.openButtonPressed()
    }

    override fun shareButtonPressed() {
        presenter.shareButtonPressed()
    }

    override fun openFile(outputFile: OutputFile) {
        SharingUtils.openDocument(outputFile, this)
    }

    override fun toButtonsState() {
        supportFragmentManager.findFragmentById(R.id.progressBarFragment)?.apply { (this as SharingProgressFragment).toButtonsState() }
    }

    /**
     * Extra keys that callers must use when building the intent for this screen.
     */
    companion object {
        const val EXTRA_DOCUMENT_ORIENTATION_PORTRAIT = "extra_document_orientation_portrait"
        const val EXTRA_FROM_APP = "extra_from_app"
        const val EXTRA_URIS = "extra_uris"
    }
}
