/*
 * Activity that hosts the camera fragment in a single container and offers back presses to its
 * fragments first. The companion builds intents that reopen this activity in one of three dialog
 * modes, logging an analytics click event as each intent is built. getDialogMode reads the mode
 * back from the launching intent, and falls back to no dialog.
 */
package com.veltedor.cameraui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ui.BackButtonListener
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.google.firebase.analytics.FirebaseAnalytics

class NewCameraActivity : AppCompatActivity() {

    private val billing by lazy { BillingController.instance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_activity_camera)
        init(savedInstanceState)
        // This runs on every creation, including recreation after a configuration change.
        billing.update()
    }

    private fun init(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a second camera fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, CameraFragment.newInstance())
                .commitAllowingStateLoss()
        }
    }

    override fun onBackPressed() {
        // Fragments are asked in fragment-manager order. The first BackButtonListener that returns
        // true consumes the press; if none does, the default back behaviour runs.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is BackButtonListener) {
                if (fragment.onBackPressed()) {
                    return
                }
            }
        }
        super.onBackPressed()
    }

    /**
     * Returns -1 when the activity was started without the extra, for example from the launcher.
     */
    fun getDialogMode(): Int = intent?.getIntExtra(DIALOG_MODE_EXTRA, DIALOG_MODE_NO_DIALOG)
        ?: DIALOG_MODE_NO_DIALOG

    companion object {

        private const val DIALOG_MODE_EXTRA = "dialog_mode_extra"
        const val DIALOG_MODE_NO_DIALOG = -1
        /**
         * The values 2001 to 2003 are the modes the intent factories below store in the extra.
         */
        const val DIALOG_MODE_POSITIVE = 2001
        const val DIALOG_MODE_NEGATIVE = 2002
        const val DIALOG_MODE_COMMON = 2003

        fun positiveDialogIntent(context: Context): Intent {
            // Each factory logs its click event when the intent is built, not when the activity
            // starts.
            FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_good_click")
            return dialogIntent(context, DIALOG_MODE_POSITIVE)
        }

        fun negativeDialogIntent(context: Context): Intent {
            FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_bad_click")
            return dialogIntent(context, DIALOG_MODE_NEGATIVE)
        }

        fun commonDialogIntent(context: Context): Intent {
            FirebaseAnalytics.getInstance(context).logEvent("rate_ntf_click")
            return dialogIntent(context, DIALOG_MODE_COMMON)
        }

        private fun dialogIntent(context: Context, dialog: Int) =
            Intent(
                context,
                NewCameraActivity::class.java
            ).putExtra(DIALOG_MODE_EXTRA, dialog).apply {
                // Assigning flags replaces any set earlier, so FLAG_ACTIVITY_CLEAR_TASK is the
                // only flag on the intent.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

    }

}
