/*
 * Shows a waiting message with a progress bar and later swaps it for share and open buttons, with
 * an auto-share switch that mirrors a stored setting. The host drives it by calling toButtonsState
 * once the file is ready and toInitialState to reset. Both calls use requireView, so they only
 * work after onViewCreated and before the view is destroyed. Button clicks are logged to analytics
 * and then forwarded to whichever listener findListener returns at that moment.
 */
package com.veltedor.cameraui.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.invisible
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.visible
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

class SharingProgressFragment : Fragment() {

    /**
     * Both lazy values call requireContext on first use, so the first access must happen while the
     * fragment is attached.
     */
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }
    private val settings by lazy { SettingsController.with(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_sharing_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * The parent fragment wins over the activity. With neither implementing the interface, clicks
     * are still logged but go nowhere. The lookup runs on each click, so nothing is cached across
     * re-hosting.
     */
    private fun findListener(): SharingProgressFragmentListener? {
        val parentFragment = parentFragment
        if (parentFragment is SharingProgressFragmentListener) {
            return parentFragment
        }
        val activity = activity
        if (activity is SharingProgressFragmentListener) {
            return activity
        }
        return null
    }

    private fun initView() {
        updateSwitchAutoShare(
            requireView().findViewById<SwitchMaterial>(R.id.switchAutoShare),
            settings.autoShare()
        )
        requireView().findViewById<MaterialButton>(R.id.shareButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__share_PDF")
            findListener()?.shareButtonPressed()
        }
        requireView().findViewById<MaterialButton>(R.id.openButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__open_PDF")
            findListener()?.openButtonPressed()
        }
    }

    private fun updateSwitchAutoShare(
        autoShareSwitch: SwitchMaterial,
        autoShare: Boolean
    ) {
        // Detaching the listener first stops the programmatic isChecked change from firing the
        // callback, which would log an event and write the setting back.
        autoShareSwitch.setOnCheckedChangeListener(null)
        autoShareSwitch.isChecked = autoShare

        autoShareSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                firebaseAnalytics.logEvent("waitscreen__settings__auto_share__on")
            } else {
                firebaseAnalytics.logEvent("waitscreen__settings__auto_share__off")
            }
            settings.writeAutoShare(isChecked)
            // Re-running initView re-reads the just-written setting and rebinds the switch and
            // both buttons.
            initView()
        }
    }

    fun toButtonsState() {
        firebaseAnalytics.logEvent("show__PDF_is_ready")
        requireView().findViewById<TextView>(R.id.textView)
            .text = getString(R.string.creating__PDF_is_ready)
        requireView().findViewById<ProgressBar>(R.id.progressBar).gone()
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).visible()
    }

    fun toInitialState() {
        // Rebinding here makes the switch reflect the stored setting again before the next wait.
        initView()
        requireView().findViewById<TextView>(R.id.textView)
            .text = getString(R.string.wait_a_second)
        requireView().findViewById<ProgressBar>(R.id.progressBar).show(true)
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).invisible()
    }
}
