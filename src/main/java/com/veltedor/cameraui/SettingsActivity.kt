/*
 * Drives a settings screen where the user picks a save folder, toggles saving options and buys
 * premium features. onCreate wires the fixed buttons and the promo banner once. onResume and each
 * setting change go through updateView, which rereads SettingsController and redraws the switches,
 * the folder label and the premium card. Switches that enable a paid option go through buy, which
 * chains confirmation dialogs into billingDialog and reports the result through a Boolean
 * callback; the switch uses that result to store or drop the option. lastDocument scans the chosen
 * folder, or app external storage, for the newest matching file and runs on the IO dispatcher.
 */
package com.veltedor.cameraui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.afollestad.materialdialogs.MaterialDialog
import com.veltedor.cameraui.core.BannerController
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RemoteConfigController
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.drawableWithTint
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.goToUri
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.visible
import com.veltedor.cameraui.ui.AppBannerViewHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Calendar

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * These lazy delegates create their objects on first use, after the activity exists, so
     * passing this as the context is valid even though the fields are declared at construction.
     */
    internal val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    internal val settings: SettingsController by lazy { SettingsController.with(this) }
    private val documentProcessor: DocumentProcessor by lazy { DocumentProcessor.instance(this) }
    internal val billing: BillingController by lazy { BillingController.instance(this) }
    private val remoteConfig: RemoteConfigController by lazy { RemoteConfigController.instance(this) }
    private val bannerController: BannerController by lazy { BannerController.instance(this) }
    private val paymentsUtils: PaymentsUtils by lazy { PaymentsUtils.instance(this) }

    private val appBannerHolder: AppBannerViewHolder by lazy { AppBannerViewHolder(findViewById(R.id.appBanner)) }

    /**
     * Built during field initialization with the activity reference. onCreate calls init() and
     * onDestroy calls close(), so its use is bracketed by the activity's lifetime.
     */
    internal val directorySelector = DirectorySelector(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        directorySelector.init()
        billing.update()
        remoteConfig.fetchAndActivate()

        // This button is visible only while hasUri is true (see showFolderSelectorControls), so it
        // changes an already chosen folder.
        findViewById<MaterialButton>(R.id.changeButton).setOnClickListener {
            firebaseAnalytics.logEvent("settings__click_set_folder")
            // A null result is dropped, so the stored folder and the auto-save flag stay as they
            // were.
            directorySelector.select { uri -> uri?.let { handlePathSelected(it) } }
        }

        findViewById<MaterialButton>(R.id.openButton).setOnClickListener {
            firebaseAnalytics.logEvent("settings__open_last_document")
            openLastDocument()
        }

        findViewById<TextView>(R.id.facebookLink).setOnClickListener {
            firebaseAnalytics.logEvent("about")
            goToUri(Uri.parse(getString(R.string.url__fsa_facebook)))
        }

        findViewById<TextView>(R.id.googlePlayLink).text = getString(
            R.string.copyright,
            Calendar.getInstance().get(Calendar.YEAR).toString()
        )

        findViewById<TextView>(R.id.googlePlayLink).setOnClickListener {
            goToUri(Uri.parse(getString(R.string.url__fsa_play_apps)))
        }

        findViewById<FrameLayout>(R.id.backButton).setOnClickListener { finish() }

        // The banner is filled only when the controller has info, and its show event is logged
        // once per onCreate. Whether the banner is visible is decided separately in updateBanner
        // on each resume.
        bannerController.info?.let { bi ->
            firebaseAnalytics.logEvent(bi.showEvent)
            appBannerHolder.appName.setText(bi.name)
            appBannerHolder.title.setText(bi.title)
            appBannerHolder.icon.setImageResource(bi.icon)
            appBannerHolder.install.setOnClickListener {
                goToUri(Uri.parse(getString(bi.url)))
                firebaseAnalytics.logEvent(bi.clickEvent)
            }
        }
    }

    /**
     * Runs after returning from other screens and purchase flows, so the whole view is recomputed
     * from the stored settings each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        billing.update()
        updateView()
        updateBanner()
    }

    override fun onDestroy() {
        super.onDestroy()
        directorySelector.close()
    }

    /**
     * A non-null uri is stored and turns auto-save on. A null clears the stored uri and turns
     * auto-save off. The view is then redrawn from the new values.
     */
    internal fun handlePathSelected(uri: Uri?) {
        firebaseAnalytics.logEvent("settings__set_folder")
        settings.writeSelectedUri(uri?.toString())
        settings.writeAutoSave(uri != null)
        updateView()
    }

    internal fun updateView() {
        updatePremiumCard()
        @Suppress("DEPRECATION")
        val selectedUri = settings.rawSelectedUri()

        // Saving to a folder needs both the flag and a stored uri. If auto-save is on but no uri
        // is stored, the flag is written back as false, so each redraw corrects the stored state.
        val hasUri = settings.autoSave() && selectedUri != null
        if (!hasUri) settings.writeAutoSave(false)

        if (selectedUri != null) {
            // The label shows the tree's display name whenever a uri is stored, even with
            // auto-save off. The !! relies on fromTreeUri returning a document for the stored
            // string.
            DocumentFile.fromTreeUri(this, Uri.parse(selectedUri))!!.let {
                findViewById<TextView>(R.id.textView3).text = it.name
            }
        } else {
            findViewById<TextView>(R.id.textView3).text =
                getString(R.string.opt__save_to_folder__internal_app_storage)
        }

        val switchSaveTo = findViewById<SwitchMaterial>(R.id.switchSaveTo)
        updateSwitchSaveTo(switchSaveTo, hasUri)

        val switchEditFileName = findViewById<SwitchMaterial>(R.id.switchEditFileName)
        updateSwitchEditBefore(switchEditFileName, settings.editFilenameBeforeSaving())

        val switchOptimizeImage = findViewById<SwitchMaterial>(R.id.switchOptimizeImage)
        updateSwitchOptimizeImage(switchOptimizeImage, settings.optimizeMessageBeforeSaving())
        // The optimize switch is shown or hidden by a boolean resource, independent of its checked
        // state.
        switchOptimizeImage.show(resources.getBoolean(R.bool.settings_enable_optimize))

        showFolderSelectorControls(hasUri)

        // The folder icon and label are black while saving to the chosen folder and grey
        // otherwise.
        val tintColor = if (hasUri) R.color.black else R.color.grey
        findViewById<ImageView>(R.id.imageView2)
            .setImageDrawable(drawableWithTint(R.drawable.baseline_folder_24, tintColor))
        findViewById<TextView>(R.id.textView3)
            .setTextColor(ContextCompat.getColor(this, tintColor))

        val switchAutoShare = findViewById<SwitchMaterial>(R.id.switchAutoShare)
        updateSwitchAutoShare(switchAutoShare, settings.autoShare())
    }

    private fun updatePremiumCard() {
        // The crown and caption appear only for users who are not marked as old users while the
        // new payment option is available. The crown is tinted gold once bought and grey before
        // that.
        if (!settings.oldUser() && remoteConfig.newPaymentAvailable()) {
            if (remoteConfig.newPaymentAvailable()) {
                findViewById<TextView>(R.id.premiumCaption).visible()
                findViewById<ImageView>(R.id.crown).visible()

                if (paymentsUtils.isBought()) {
                    findViewById<ImageView>(R.id.crown)
                        .setColorFilter(ContextCompat.getColor(this, R.color.gold))
                } else {
                    findViewById<ImageView>(R.id.crown)
                        .setColorFilter(ContextCompat.getColor(this, R.color.grey))
                }
            }
        } else {
            findViewById<TextView>(R.id.premiumCaption).gone()
            findViewById<ImageView>(R.id.crown).gone()
        }

        val showUnlock = remoteConfig.unlockProAvailable() && paymentsUtils.isNeedToBuy()

        // The show event is logged only when the button is about to change from not visible to
        // visible, so repeated updateView calls while it is already shown log nothing.
        if (showUnlock) {
            if (findViewById<MaterialButton>(R.id.unlockButton).visibility != View.VISIBLE) {
                firebaseAnalytics.logEvent("show__unlock_pro_button")
            }
        }

        findViewById<MaterialButton>(R.id.unlockButton).show(showUnlock)
        // The listener is reassigned on every refresh. A successful unlock redraws the screen; a
        // failed one leaves it unchanged.
        findViewById<MaterialButton>(R.id.unlockButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__unlock_pro_button")
            billing.unlockPurchase(this) { if (it) updateView() }
        }
    }

    private fun updateSwitchSaveTo(switchSaveTo: SwitchMaterial, hasUri: Boolean) {
        // The listener is detached before setChecked so that setting the state from code does not
        // fire the handler and start a folder selection or purchase. It is reattached afterwards.
        switchSaveTo.setOnCheckedChangeListener(null)
        switchSaveTo.setChecked(hasUri)
        switchSaveTo.setOnCheckedChangeListener { _, isChecked ->
            firebaseAnalytics.logEvent("click__opt__save_files")
            if (isChecked) {
                // Turning this on needs both a folder and a purchase. A chosen uri goes through
                // buy and is stored only when buy reports true. Cancelling either step calls
                // updateView, which puts the switch back to the stored state.
                directorySelector.select { uri ->
                    if (uri != null) buy { isBought ->
                        if (isBought) handlePathSelected(uri)
                        else updateView()
                    } else updateView()
                }
            } else {
                firebaseAnalytics.logEvent(
                    if (isChecked) "opt__save_files__on" else "opt__save_files__off"
                )
                // Turning this off keeps the stored uri but clears auto-save, so hasUri becomes
                // false and the folder controls are hidden on redraw.
                settings.writeAutoSave(isChecked)
                updateView()
            }
        }
    }

    private fun updateSwitchEditBefore(switchEditFileName: SwitchMaterial, value: Boolean) {
        switchEditFileName.setOnCheckedChangeListener(null)
        switchEditFileName.setChecked(value)
        switchEditFileName.setOnCheckedChangeListener { _, isChecked ->
            firebaseAnalytics.logEvent("click__opt__edit_names")
            if (isChecked) {
                // The buy result is written directly. A declined purchase stores false, and
                // updateView moves the switch back off.
                buy {
                    if (it) firebaseAnalytics.logEvent("opt__edit_names__on")
                    settings.writeEditFileNameBeforeSaving(it)
                    updateView()
                }
            } else {
                firebaseAnalytics.logEvent("opt__edit_names__off")
                settings.writeEditFileNameBeforeSaving(isChecked)
                updateView()
            }
        }
    }

    private fun updateSwitchOptimizeImage(switchOptimizeImage: SwitchMaterial, value: Boolean) {
        switchOptimizeImage.setOnCheckedChangeListener(null)
        switchOptimizeImage.setChecked(value)
        switchOptimizeImage.setOnCheckedChangeListener { _, isChecked ->
            firebaseAnalytics.logEvent("click__opt__optimize")
            if (isChecked) {
                // Same pattern as the file-name switch: only a true buy result keeps the option
                // on.
                buy {
                    if (it) firebaseAnalytics.logEvent("opt__optimize__on")
                    settings.writeOptimizeImageBeforeSaving(it)
                    updateView()
                }
            } else {
                firebaseAnalytics.logEvent("opt__optimize__off")
                settings.writeOptimizeImageBeforeSaving(isChecked)
                updateView()
            }
        }
    }

    private fun updateSwitchAutoShare(switchAutoShare: SwitchMaterial, value: Boolean) {
        switchAutoShare.setOnCheckedChangeListener(null)
        switchAutoShare.setChecked(value)
        switchAutoShare.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) firebaseAnalytics.logEvent("settings__auto_share__on")
            else firebaseAnalytics.logEvent("settings__auto_share__off")
            // Auto-share needs no purchase, so the switch state is written straight through.
            settings.writeAutoShare(isChecked)
            updateView()
        }
    }

    private fun showFolderSelectorControls(hasUri: Boolean) {
        findViewById<TextView>(R.id.saveToFolderCaption).show(hasUri)
        findViewById<LinearLayout>(R.id.folderNameBox).show(hasUri)
        findViewById<MaterialButton>(R.id.changeButton).show(hasUri)

        // lastDocument lists folder contents, so it runs on IO. Only the enabled state is applied
        // back on Main, and the button stays enabled only when a matching file exists.
        GlobalScope.launch(Main) {
            val outputDocument = withContext(IO) { lastDocument() }
            findViewById<MaterialButton>(R.id.openButton).isEnabled = outputDocument != null
        }
    }

    private fun openLastDocument() {
        // If no matching document is found, nothing happens.
        GlobalScope.launch(Main) {
            withContext(IO) { lastDocument() }
                ?.let { SharingUtils.openDocument(it, this@SettingsActivity) }
        }
    }

    /**
     * Returns null when no file-name key is saved, when the folder is missing or not a directory,
     * or when no file matches. Otherwise it returns the most recently modified match.
     */
    internal fun lastDocument(): OutputFile? {
        @Suppress("DEPRECATION") val selectedUri = settings.rawSelectedUri()
        val hasUri = settings.autoSave() && selectedUri != null
        val key = settings.savedFileName()

        if (key.isEmpty()) return null

        // The chosen tree is used only while auto-save is on. Otherwise the app-specific external
        // files directory is used, and getExternalFilesDir returns null when that storage is
        // unavailable.
        val folder = if (hasUri) {
            DocumentFile.fromTreeUri(this, Uri.parse(selectedUri!!))!!
        } else getExternalFilesDir(null)?.let { DocumentFile.fromFile(it) }

        return if (folder != null && folder.isDirectory) {
            // Matching is by substring. The MIME type must contain the processor's type, and the
            // name must contain both the extension and the saved key. For example, with key
            // report-3 and extension pdf, both report-3.pdf and report-3-copy.pdf match.
            val documents = folder.listFiles().filter { df ->
                val type = df.type
                val name = df.name
                type != null && type.contains(documentProcessor.mimeType())
                        && name != null && name.contains(documentProcessor.extension())
                        && name.contains(key)
            }.sortedBy { it.lastModified() }

            // sortedBy orders oldest first and is stable, so last() is the newest file; files with
            // equal times keep their listing order. uriString is null when the file came from app
            // storage.
            if (documents.isNotEmpty()) documents.last().name!!.let { outName ->
                OutputFile(
                    uriString = if (hasUri) selectedUri else null,
                    fileName = FileName.parse(outName),
                    mimeType = documentProcessor.mimeType()
                )
            }
            else null
        } else null
    }

    /**
     * The Facebook link follows a remote config flag. The app banner is visible only when banner
     * info exists.
     */
    private fun updateBanner() {
        findViewById<TextView>(R.id.facebookLink).show(
            remoteConfig.bannerFollowUsOnFacebook()
        )
        appBannerHolder.view.show(bannerController.info != null)
    }

    /**
     * If nothing needs to be bought, the callback receives true at once and no dialog is shown.
     * Otherwise the dialog flag is recorded and remote config picks the flow: subscription first,
     * then one-time payment, else false.
     */
    internal fun buy(callback: (Boolean) -> Unit) {
        if (!paymentsUtils.isNeedToBuy()) {
            callback(true)
            return
        }
        settings.writeInAppDialogWasAppeared()

        if (remoteConfig.paymentSubscription()) {
            // The trial days and the price are inserted into two strings joined by a blank line.
            val days = billing.currentSubscriptionTrialDays().toString()
            val part1 = getString(R.string.opt__premium_features__subscription__text, days)
            val price = billing.currentSubscriptionPrice()
            val part2 = getString(
                R.string.opt__premium_features__subscription_additional_info__text,
                price
            )
            val message = "$part1\n\n$part2"

            logEventWithProductId("show__premium_subscription", billing.subscriptionProductId())

            // The dialog cannot be cancelled, so the callback is reached only through one of its
            // two buttons.
            MaterialDialog(this).apply {
                cancelable(false)
                message(text = message)
                positiveButton(R.string.opt__premium_features__subscription__ok) {
                    logEventWithProductId(
                        "click__premium_subscription__ok",
                        billing.subscriptionProductId()
                    )
                    billingDialog("subscription", callback)
                }
                negativeButton(R.string.opt__premium_features__subscription__cancel) {
                    logEventWithProductId(
                        "click__premium_subscription__cancel",
                        billing.subscriptionProductId()
                    )

                    // Declining the subscription offers the one-time sale when remote config
                    // allows it; otherwise it reports false.
                    if (remoteConfig.paymentSubscrOneTime()) showSaleDialog(callback)
                    else callback(false)
                }
                show()
            }
        } else if (remoteConfig.paymentOneTime()) {
            logEventWithProductId("show__premium_one_time", billing.featurePack1ProductId())

            // A one-time payment offer with no sale fallback: declining reports false directly.
            MaterialDialog(this).apply {
                cancelable(false)
                message(R.string.opt__premium_features__one_time_payment__text)
                positiveButton(R.string.opt__premium_features__one_time_payment__ok) {
                    logEventWithProductId(
                        "click__premium_one_time__ok",
                        billing.featurePack1ProductId()
                    )
                    billingDialog("one-time", callback)
                }
                negativeButton(R.string.opt__premium_features__one_time_payment__cancel) {
                    logEventWithProductId(
                        "click__premium_one_time__cancel",
                        billing.featurePack1ProductId()
                    )
                    callback(false)
                }
                show()
            }
        } else callback(false)
    }

    private fun showSaleDialog(callback: (Boolean) -> Unit) {
        logEventWithProductId("show__premium_one_time_sale", billing.saleProductId())

        // The last offer in the subscription chain. Both buttons end in the callback, either
        // through billingDialog or with false.
        MaterialDialog(this).apply {
            cancelable(false)
            message(R.string.opt__premium_features__sale_one_time__text)
            positiveButton(R.string.opt__premium_features__sale_one_time__ok) {
                logEventWithProductId(
                    "click__premium_one_time_sale__ok",
                    billing.saleProductId()
                )
                billingDialog("subscr-one-time", callback)
            }
            negativeButton(R.string.opt__premium_features__sale_one_time__cancel) {
                logEventWithProductId(
                    "click__premium_one_time_sale__cancel",
                    billing.saleProductId()
                )
                callback(false)
            }
            show()
        }
    }

    /**
     * The mode string picks the product flow. A string other than the three handled here runs no
     * branch and never calls the callback.
     */
    private fun billingDialog(mode: String, callback: (Boolean) -> Unit) {
        if (billing.ready()) {
            when (mode) {
                "one-time" -> billing.featurePack1Purchase(this) {
                    if (it) logEventWithProductId(
                        "one_time_bought",
                        billing.featurePack1ProductId()
                    ) else logEventWithProductId(
                        "one_time_declined",
                        billing.featurePack1ProductId()
                    )

                    callback(it)
                }
                "subscr-one-time" -> billing.salePurchase(this) {
                    if (it) logEventWithProductId(
                        "sale_bought",
                        billing.saleProductId()
                    ) else logEventWithProductId(
                        "sale_declined",
                        billing.saleProductId()
                    )

                    callback(it)
                }
                "subscription" -> if (billing.currentSubscriptionSubscribed()) {
                    if (billing.currentSubscriptionActive()) {
                        callback(true)
                    } else {
                        showSubscriptionUriDialog(billing.currentSubscriptionUri(this))
                        callback(false)
                    }
                } else billing.subscribeForCurrentSubscription(this) {
                    if (it) logEventWithProductId(
                        "subscription_bought",
                        billing.subscriptionProductId()
                    ) else logEventWithProductId(
                        "subscription_declined",
                        billing.subscriptionProductId()
                    )

                    callback(it)
                }
            }
        } else {
            // When billing is not ready, the callback receives false before the dialog is shown.
            // The dialog only informs the user and changes nothing itself.
            firebaseAnalytics.logEvent("show__premium__no_internet")
            MaterialDialog(this).apply {
                cancelable(true)
                message(R.string.opt__save_to_folder__no_internet_text)
                positiveButton(R.string.opt__save_to_folder__no_internet_ok) {
                    firebaseAnalytics.logEvent("click__premium__no_internet_ok")
                }
                callback(false)
                show()
            }
        }
    }

    /**
     * Attaches the product id under the key product_id, so the same event name can be split by
     * product in analytics.
     */
    private fun logEventWithProductId(event: String, productId: String) {
        val bundle = Bundle()
        bundle.putString("product_id", productId)
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * The dialog can be cancelled. The positive button opens the given uri, and the negative
     * button only dismisses it.
     */
    private fun showSubscriptionUriDialog(uri: Uri) {
        MaterialDialog(this).apply {
            cancelable(true)
            message(R.string.error__subscription)
            positiveButton(R.string.error__subscription__ok) { goToUri(uri) }
            negativeButton(R.string.error__subscription__cancel) {}
            show()
        }
    }
}
