/*
 * Runs the document camera screen: it sizes the preview and shutter button, asks for camera and
 * storage permissions, takes photos for the presenter to convert, and sends gallery picks to
 * SharingActivity. init() hides the view and asks for permission, or goes straight to initView().
 * initView() builds the layout once the view has been measured, and initCameraAndStart() creates
 * and starts the camera, measures it and rebuilds the layout with the real size. The viewLoaded
 * flag makes sure only the first of those two layout paths applies its size. Rating dialogs are
 * picked from the host activity's dialog mode or from SettingsController, and lockDialog keeps
 * them from stacking. onStop() releases the camera, so the next start creates a new one.
 */
package com.veltedor.cameraui.ui.camera

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.App
import com.veltedor.cameraui.NewCameraActivity
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.RemoteConfigController
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.showOrInvisible
import com.veltedor.cameraui.ex.toUri
import com.veltedor.cameraui.ex.visible
import com.veltedor.cameraui.ui.BackButtonListener
import com.veltedor.cameraui.ui.SharingProgressFragment
import com.veltedor.cameraui.ui.SharingProgressFragmentListener
import com.veltedor.cameraui.ui.sharing.SharingActivity
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.fotoapparat.Fotoapparat
import io.fotoapparat.hardware.metering.FocalRequest
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView as FotoapparatCameraView
import io.fotoapparat.view.FocusView

import moxy.MvpAppCompatFragment
import moxy.presenter.InjectPresenter

/**
 * Also serves as the presenter's CameraView, takes back presses from the host, and receives
 * open/share button presses from the child SharingProgressFragment, forwarding them to the
 * presenter.
 */
class CameraFragment : MvpAppCompatFragment(), CameraView, BackButtonListener, SharingProgressFragmentListener {

    @InjectPresenter
    lateinit var presenter: CameraPresenter

    /**
     * Created only by initPhoto() after camera permission is granted, and nulled in onStop();
     * every use goes through ?. so taps before start or after stop do nothing.
     */
    private var fotoapparat: Fotoapparat? = null

    /**
     * Makes initLayout() run once per initView() call; initView() resets it to false so that a new
     * layout pass can apply a size again.
     */
    private var viewLoaded = false

    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    private val prefs: SharedPreferences by lazy {
        // A separate preferences file, used in this class only for the photo-taken counter.
        requireContext().getSharedPreferences(PREFS_RATING, Context.MODE_PRIVATE)
    }

    /**
     * The document orientation chosen by the user, separate from the device orientation; it is
     * flipped by the orientation button, kept across recreation through the saved state, and
     * passed to the presenter and SharingActivity.
     */
    private var documentOrientationPortrait = true

    private val rateNotificationManager: RateNotificationManager by lazy {
        App.app(requireContext()).rateManager()
    }

    private val cameraActivity by lazy {
        // The cast throws if the fragment is hosted by any activity other than NewCameraActivity.
        requireActivity() as NewCameraActivity
    }

    /**
     * DIALOG_MODE_NO_DIALOG means the activity asked for no dialog.
     */
    private val isNeedToShowDialog by lazy {
        dialogMode != NewCameraActivity.DIALOG_MODE_NO_DIALOG
    }

    /**
     * Read from the host activity once, on first use, and kept for the rest of the fragment's
     * life.
     */
    private val dialogMode by lazy {
        cameraActivity.getDialogMode()
    }

    /**
     * Set whenever a rating dialog is shown so showDialog() cannot open a second one; only the
     * in-app review dialog's buttons clear it again, so after a dialog-mode dialog no other dialog
     * appears in this fragment instance.
     */
    private var lockDialog = false

    private val paymentsUtils: PaymentsUtils by lazy {
        PaymentsUtils.instance(requireContext())
    }

    private val billing: BillingController by lazy {
        BillingController.instance(requireContext())
    }

    private val remoteConfig: RemoteConfigController by lazy {
        RemoteConfigController.instance(requireContext())
    }

    /**
     * Checked again on every read, so it follows permission changes made while the fragment is
     * alive.
     */
    private val granted get() = PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Needs the view to exist, because the preview and focus views are looked up on it; uses the
     * back lens, CenterInside scaling and an empty error callback.
     */
    private fun initPhoto() {
        fotoapparat = Fotoapparat(requireContext(), requireView().findViewById<FotoapparatCameraView>(R.id.camera_view),
                focusView = requireView().findViewById(R.id.focusView),
                lensPosition = back(),
                scaleType = ScaleType.CenterInside,
                cameraErrorCallback = { },
                logger = loggers(logcat()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Restored before inflation so the orientation icon set later in initOrientationButton()
        // already shows the restored choice.
        savedInstanceState?.let { restoreState(it) }

        return inflater.inflate(R.layout.fragment_new_camera, container, false)
    }

    private fun restoreState(state: Bundle) {
        if (state.containsKey(KEY_DOCUMENT_ORIENTATION)) {
            documentOrientationPortrait = state.getBoolean(KEY_DOCUMENT_ORIENTATION)
        }
    }

    private fun initView(view: View) {
        // init() may have hidden the view with gone() while waiting for permission, so it is made
        // visible again here.
        view.visible()

        viewLoaded = false
        // Posted so the view has been measured before its height and width are read. With
        // permission, a size saved by fetchCameraSize() is reused, and -1 (nothing saved) leaves
        // the layout to the camera callback. Without permission, a placeholder size is used
        // instead.
        view.post {
            if (granted) {
                val saved = SettingsController.with(requireContext()).savedCameraSize()
                if (saved != -1) {
                    initLayout(saved)
                }
            } else {
                val side = if (orientationPortrait()) {
                    view.height
                } else {
                    view.width
                }
                // Three quarters of the long side: a portrait view 1600 px high gives a camera
                // area of 1200 px.
                initLayout(side * 3 / 4)
            }
        }
    }

    private fun initLayout(cameraSize: Int) {
        // A second call after a layout has been applied returns here, so listeners and sizes are
        // not applied twice.
        if (viewLoaded) return
        viewLoaded = true

        initOrientationLayout(cameraSize)
        initOrientationButton()
        initGalleryButton()
        initUnlockButton()
        // Without camera permission the shutter asks for it instead of taking a photo.
        requireView().findViewById<FrameLayout>(R.id.picture).setOnClickListener {
            if (granted) {
                takePhoto()
            } else {
                requestCameraPermission()
            }
        }
        requireView().findViewById<View>(R.id.tvSettings).setOnClickListener {
            settings()
        }

        initFocusView()
        showDialog()
        setupPermissionLayout()

        // Requested so the layoutParams changed in initOrientationLayout() take effect.
        requireView().requestLayout()
    }

    private fun setupPermissionLayout() {
        val permissionLayout = requireView().findViewById<ConstraintLayout>(R.id.permission_placeholder)
        // The placeholder with the grant button is shown only while camera permission is missing.
        permissionLayout.showOrInvisible(!granted)

        requireView().findViewById<MaterialButton>(R.id.tvGrantButton).setOnClickListener {
            requestCameraPermission()
        }
    }

    /**
     * Both outcomes call initView(), so the screen is built even after a denial, showing the
     * permission placeholder; only a grant also starts the camera. A rationale request continues
     * at once without showing any explanation.
     */
    private fun requestCameraPermission() {
        Dexter.withActivity(requireActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        initView(requireView())
                        initCameraAndStart()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        initView(requireView())
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
    }

    /**
     * Camera start and size measurement are asynchronous: fetchCameraSize() calls initLayout()
     * once the parameters arrive, and whichever of this callback and initView()'s posted block
     * applies a size first wins at the viewLoaded check.
     */
    private fun initCameraAndStart() {
        if (granted) {
            initPhoto()
            fotoapparat?.let {
                it.start()
                fetchCameraSize {
                    initLayout(it)
                }
            }

            // Rate notifications are cancelled while the camera is in use; onStop() schedules one
            // again.
            rateNotificationManager.cancelAll()

            SettingsController.with(requireContext()).update()
        }
    }

    /**
     * The host activity's dialog mode takes priority; the in-app review prompt is considered only
     * when no mode dialog is required. Neither is shown once lockDialog is set.
     */
    private fun showDialog() {
        val settingsController = SettingsController.with(requireContext())

        if (isNeedToShowDialog && !lockDialog) {
            lockDialog = true
            rateNotificationManager.cancelNotification()
            // Any other mode shows nothing but still sets the lock and cancels the
            // notification.
            when (dialogMode) {
                NewCameraActivity.DIALOG_MODE_POSITIVE -> {
                    showGooglePlayDialog()
                }
                NewCameraActivity.DIALOG_MODE_NEGATIVE -> {
                    showNegativeDialog()
                }
                NewCameraActivity.DIALOG_MODE_COMMON -> {
                    showCommonDialog()
                }
            }
        } else if (settingsController.isNeedToShowInAppDialog() && !lockDialog) {
            showRateDialog()
        }
    }

    /**
     * Records that the dialog appeared before showing it. On "yes" it asks the Play In-App Review
     * API for a ReviewInfo, and only when that request succeeds does it record the store visit and
     * launch the review flow; the flow's outcome is not checked.
     */
    private fun showRateDialog() {
        firebaseAnalytics.logEvent("show__rate2_dialog")
        val settingsController = SettingsController.with(requireContext())
        lockDialog = true
        settingsController.writeRate2DialogAppeared()
        val rateDialog = MaterialDialog(requireContext())
        rateDialog.cancelable(false)
        rateDialog.message(R.string.rate_dialog_2__question)
        rateDialog.positiveButton(R.string.rate_dialog_2__answer_yes) { _ ->
            firebaseAnalytics.logEvent("click__rate2__ok")
            lockDialog = false
            val manager = ReviewManagerFactory.create(rateDialog.context)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    settingsController.writeGooglePlayVisited(true)

                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                    flow.addOnCompleteListener { _ ->
                    }
                }
            }
        }
        rateDialog.negativeButton(R.string.rate_dialog_2__answer_no) { _ ->
            firebaseAnalytics.logEvent("click__rate2__cancel")
            lockDialog = false
        }
        rateDialog.show()
    }

    /**
     * The first of two steps: the happy answer leads to the store dialog, the unhappy answer to
     * the feedback dialog. Being non-cancelable, it can only be left through a button.
     */
    private fun showCommonDialog() {
        firebaseAnalytics.logEvent("rate_page1_show")
        val commonDialog = MaterialDialog(requireContext())
        commonDialog.cancelable(false)
        commonDialog.message(R.string.rate_dialog__page_1__question)
        commonDialog.positiveButton(R.string.rate_dialog__page_1__answer_happy) { dialog ->
            firebaseAnalytics.logEvent("rate_page1_good_click")
            showGooglePlayDialog()
        }
        commonDialog.negativeButton(R.string.rate_dialog__page_1__answer_unhappy) { dialog ->
            firebaseAnalytics.logEvent("rate_page1_bad_click")
            showNegativeDialog()
        }
        commonDialog.show()
    }

    /**
     * Both buttons stop the rate notification; "yes" opens the store listing and records the visit
     * as true, while "no" records it as false.
     */
    private fun showGooglePlayDialog() {
        firebaseAnalytics.logEvent("rate_page2good_show")
        val googlePlayDialog = MaterialDialog(requireContext())
        googlePlayDialog.cancelable(false)
        googlePlayDialog.message(R.string.rate_dialog__page_2_happy__question)
        googlePlayDialog.positiveButton(R.string.rate_dialog__page_2_happy__answer_yes) { dialog ->
            firebaseAnalytics.logEvent("rate_page2good_gplay_click")
            googlePlay()
            toastMakeUsBetter()
            SettingsController.with(requireContext()) {
                writeDontShowNotification()
                writeGooglePlayVisited(true)
            }
        }
        googlePlayDialog.negativeButton(R.string.rate_dialog__page_2_happy__answer_no) { dialog ->
            firebaseAnalytics.logEvent("rate_page2good_close_click")
            SettingsController.with(requireContext()) {
                writeDontShowNotification()
                writeGooglePlayVisited(false)
            }
        }
        googlePlayDialog.show()
    }

    /**
     * Text typed into the input field is sent to analytics, followed by the thank-you toast; both
     * buttons stop the rate notification and record the visit as true.
     */
    private fun showNegativeDialog() {
        firebaseAnalytics.logEvent("rate_page2bad_show")
        val negativeDialog = MaterialDialog(requireContext())
        negativeDialog.cancelable(false)
        negativeDialog.message(R.string.rate_dialog__page_2_unhappy__question)
        negativeDialog.input { _, text ->
            sendFeedBackToAnalytics(text)
            toastMakeUsBetter()
        }
        negativeDialog.positiveButton(R.string.rate_dialog__page_2_unhappy__answer_send) { dialog ->
            SettingsController.with(requireContext()) {
                writeDontShowNotification()
                writeGooglePlayVisited(true)
            }
        }
        negativeDialog.negativeButton(R.string.rate_dialog__page_2_unhappy__answer_close) { dialog ->
            firebaseAnalytics.logEvent("rate_page2bad_close_click")
            SettingsController.with(requireContext()) {
                writeDontShowNotification()
                writeGooglePlayVisited(true)
            }
        }
        negativeDialog.show()
    }

    private fun toastMakeUsBetter() {
        Toast.makeText(requireContext(), R.string.rate_dialog__page_2_unhappy__toast_thankyou, Toast.LENGTH_LONG).show()
    }

    /**
     * The feedback is logged under the "text" parameter of the rate_page2bad_send_click event.
     */
    private fun sendFeedBackToAnalytics(text: CharSequence) {
        val bundle = Bundle()
        bundle.putString("text", text.toString())
        firebaseAnalytics.logEvent("rate_page2bad_send_click", bundle)
    }

    /**
     * A tap on the focus view focuses the camera at that point; with no camera running, only the
     * analytics event is logged.
     */
    private fun initFocusView() {
        requireView().findViewById<FocusView>(R.id.focusView).setFocalPointListener { request: FocalRequest ->
            fotoapparat?.focusOnPoint(request)
            firebaseAnalytics.logEvent("click_to_focus")
        }
    }

    /**
     * Reading the gallery needs READ_EXTERNAL_STORAGE; a denial does nothing, and a rationale
     * request continues without explanation.
     */
    private fun initGalleryButton() {
        requireView().findViewById<ImageView>(R.id.ivGallery).setOnClickListener {
            firebaseAnalytics.logEvent("click__button_gallery")

            Dexter.withActivity(requireActivity())
                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                            openGallery()
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse?) = Unit

                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                            token?.continuePermissionRequest()
                        }
                    })
                    .check()
        }
    }

    /**
     * Called from initLayout() and again on every onResume(). The show event is logged only when
     * the button goes from hidden to shown, so repeated resumes do not log it again. A successful
     * purchase re-runs initView() to rebuild the screen.
     */
    private fun initUnlockButton() {
        paymentsUtils.checkAvailableSettings {
            val available = remoteConfig.unlockProAvailable() && paymentsUtils.isNeedToBuy()
            if (available) {
                if (requireView().findViewById<View>(R.id.tvUnlockPro).visibility != View.VISIBLE) {
                    firebaseAnalytics.logEvent("show__unlock_pro_button")
                }
            }
            requireView().findViewById<View>(R.id.tvUnlockPro).show(available)

            requireView().findViewById<View>(R.id.tvUnlockPro).setOnClickListener {
                firebaseAnalytics.logEvent("click__unlock_pro_button")

                billing.unlockPurchase(requireActivity()) {
                    if (it) {
                        initView(requireView())
                    }
                }
            }
        }
    }

    /**
     * Opens the picker with folders, multiple selection, images only and no camera tile; the
     * result arrives in onActivityResult().
     */
    private fun openGallery() {
        firebaseAnalytics.logEvent("open__gallery")

        ImagePicker.create(this)
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.gallery))
                .includeVideo(false)
                .multi()
                .showCamera(false)
                .enableLog(false)
                .start()
    }

    /**
     * An empty pick returns early; more than one image goes to handleImages() and exactly one to
     * handleImage().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            if (images.isEmpty()) {
                return
            }
            if (images.size > 1) {
                handleImages(images)
            } else {
                handleImage(images.first())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Several picks are passed as a string array of URIs in EXTRA_URIS, whereas a single pick goes
     * as a Uri in EXTRA_STREAM; both carry the orientation and the from-app flag.
     */
    private fun handleImages(images: List<Image>) {
        val intent = Intent(requireContext(), SharingActivity::class.java)
        val uris = images.map { it.toUri().toString() }.toTypedArray()
        intent.putExtra(SharingActivity.EXTRA_URIS, uris)
        intent.putExtra(SharingActivity.EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, documentOrientationPortrait)
        intent.putExtra(SharingActivity.EXTRA_FROM_APP, true)
        startActivity(intent)

    }

    private fun handleImage(image: Image) {
        val intent = Intent(requireContext(), SharingActivity::class.java)
        intent.putExtra(Intent.EXTRA_STREAM, image.toUri())
        intent.putExtra(SharingActivity.EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, documentOrientationPortrait)
        intent.putExtra(SharingActivity.EXTRA_FROM_APP, true)
        startActivity(intent)
    }

    /**
     * The click flips the flag and then redraws the icon; the icon is also set once at setup so a
     * restored choice shows at once.
     */
    private fun initOrientationButton() {
        requireView().findViewById<ImageView>(R.id.ivOrientation).setOnClickListener {
            documentOrientationPortrait = !documentOrientationPortrait
            requireView().findViewById<ImageView>(R.id.ivOrientation).setImageDrawable(orientationIcon(documentOrientationPortrait))

            firebaseAnalytics.logEvent("orientation_button_click")
        }

        requireView().findViewById<ImageView>(R.id.ivOrientation).setImageDrawable(orientationIcon(documentOrientationPortrait))
    }

    /**
     * Increments the stored photo count, starting from 0 when none is stored, so the first photo
     * stores 1. The presenter converts the photo using the chosen document orientation.
     */
    private fun takePhoto() {
        firebaseAnalytics.logEvent("take_photo")

        prefs.edit().putInt(KEY_PHOTO_TAKEN, prefs.getInt(KEY_PHOTO_TAKEN, 0) + 1).apply()

        fotoapparat?.let { fotoapparat ->
            val photoResult = fotoapparat.takePicture()
            SettingsController.with(requireContext()).selectedUriOrNullIfDisabled()
            presenter.convert(photoResult, documentOrientationPortrait)
        }
    }

    /**
     * The child progress fragment is reset to its initial state on every call, whether the
     * placeholder is being shown or hidden.
     */
    override fun showProgressBar(show: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.progressBarPlaceholder).show(show)
        (childFragmentManager.findFragmentById(R.id.progressBarFragment) as SharingProgressFragment?)?.toInitialState()
    }

    private fun settings() {
        firebaseAnalytics.logEvent("open__settings")
        startActivity(Intent(requireContext(), SettingsActivity::class.java))
    }

    private fun googlePlay() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName)))
            firebaseAnalytics.logEvent("rate_us")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The camera view is sized along the device's long axis, and the shutter button is made square
     * from what is left after the camera view and the vertical panel. Example: portrait, base
     * layout 2000 px high, camera 1200 px, panel 300 px, which leaves 500 px, so 500 × 0.4667
     * gives a 233 px button.
     */
    private fun initOrientationLayout(cameraSize: Int) {
        if (orientationPortrait()) {
            requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).layoutParams.height = cameraSize
        } else {
            requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).layoutParams.width = cameraSize
        }

        val spaceSize = if (orientationPortrait()) {
            requireView().findViewById<ConstraintLayout>(R.id.baseLayout).height - requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).layoutParams.height - requireView().findViewById<View>(R.id.verticalPanel).height
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.baseLayout).width - requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).layoutParams.width - requireView().findViewById<View>(R.id.verticalPanel).width
        }

        val pictureButtonSize = (spaceSize * 0.4666666666666666).toInt() //420f / 900, sorry for the magic number :c
        requireView().findViewById<FrameLayout>(R.id.picture).layoutParams.width = pictureButtonSize
        requireView().findViewById<FrameLayout>(R.id.picture).layoutParams.height = pictureButtonSize
    }

    /**
     * This is the device orientation, not the document orientation chosen by the user.
     */
    private fun orientationPortrait(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Returns one of four icons, one for each combination of device orientation and document
     * orientation.
     */
    private fun orientationIcon(documentOrientationIsPortrait: Boolean): Drawable? {
        if (orientationPortrait()) {
            return if (documentOrientationIsPortrait) {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_01)
            } else {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_04)
            }
        } else {
            return if (documentOrientationIsPortrait) {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_02)
            } else {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_03)
            }
        }
    }

    /**
     * A false result means conversion failed, so an error toast is shown instead of sharing.
     */
    override fun shareFile(outputFile: OutputFile, result: Boolean) {
        if (result) {
            SharingUtils.shareFile(outputFile, requireActivity())
        } else {
            Toast.makeText(context, R.string.error_is_not_a_recognized_imageformat, Toast.LENGTH_SHORT).show()
        }
    }

    override fun openFile(outputFile: OutputFile) {
        SharingUtils.openDocument(outputFile, requireActivity())
    }

    override fun toButtonsState() {
        (childFragmentManager.findFragmentById(R.id.progressBarFragment) as SharingProgressFragment?)?.toButtonsState()
    }

    override fun openButtonPressed() {
        presenter.openButton()
    }

    override fun shareButtonPressed() {
        presenter.shareButton()
    }

    /**
     * Waits for the running camera's parameters and multiplies the preview aspect ratio by the
     * camera view's width in portrait, or its height in landscape: a ratio of 1.5 and a view 1000
     * px wide gives 1500. The value is saved so a later initView() can reuse it, then passed to
     * the callback; null parameters do nothing.
     */
    private fun fetchCameraSize(callBack: (Int) -> Unit) {
        fotoapparat?.let {
            it.currentParameters.whenAvailable { params: CameraParameters? ->
                params?.let { params: CameraParameters ->
                    val cameraSize = (if (orientationPortrait()) {
                        params.previewResolution.aspectRatio * requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).width
                    } else {
                        params.previewResolution.aspectRatio * requireView().findViewById<FotoapparatCameraView>(R.id.camera_view).height
                    }).toInt()
                    SettingsController.with(requireContext()).saveCameraSize(cameraSize)
                    callBack(cameraSize)
                }
            }
        }
    }

    /**
     * Restarts the camera through the same path as a permission grant; it does nothing without
     * permission.
     */
    override fun resume() {
        initCameraAndStart()
    }

    override fun onResume() {
        super.onResume()
        // The unlock button is checked again on every resume.
        initUnlockButton()
    }

    /**
     * Without permission the whole view is hidden until the permission result calls initView().
     */
    override fun init() {
        val view = requireView()

        if (!granted) {
            view.gone()
            requestCameraPermission()
        } else {
            initView(view)
        }
    }

    /**
     * The camera is stopped and dropped so the next initCameraAndStart() creates a new one; the
     * delayed rate notification scheduled here is cancelled again when the camera starts.
     */
    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
        fotoapparat = null
        rateNotificationManager.showNotificationDelayed()
    }

    /**
     * Restored in onCreateView() through restoreState().
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_DOCUMENT_ORIENTATION, documentOrientationPortrait)
    }

    /**
     * Back is consumed only while the progress placeholder is visible, in which case the presenter
     * handles it; otherwise false lets the host handle it.
     */
    override fun onBackPressed(): Boolean {
        val isProgressBarShowing = requireView().findViewById<FrameLayout>(R.id.progressBarPlaceholder).visibility == View.VISIBLE
        return isProgressBarShowing.also {
            if (it) {
                presenter.back()
            }
        }
    }

    companion object {
        private const val KEY_DOCUMENT_ORIENTATION = "state_document_orientation"
        private const val KEY_PHOTO_TAKEN = "pref_photo_taken"
        private const val PREFS_RATING = "prefs_rating"

        fun newInstance() = CameraFragment()
    }

}
