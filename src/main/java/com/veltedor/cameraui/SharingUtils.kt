/*
 * Shares and opens generated output files through Android intents. shareFile updates settings and
 * then either shows a rename dialog, whose confirm button goes through shareRenamed, or shares at
 * once. Both routes end in internalShareFile, which logs analytics and starts the chooser built by
 * makeShareIntent. openDocument tries a view intent and, when no app can handle it, offers a
 * dialog to install a reader or to share instead. Content URIs come from the file's outUri, using
 * an authority made of the package name plus a fixed suffix.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.cursorToEnd
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SharingUtils {

    /**
     * Appended to the package name, so a package "a.b" yields the authority "a.b.file.provider".
     */
    private const val AUTHORITY = ".file.provider"

    private fun Context.getAuthority() = "${packageName}$AUTHORITY"

    fun shareFile(
        file: OutputFile, activity: Activity,
        completation: () -> Unit = {},
    ) {
        // The counter and name are saved before the user decides, so they change even when the
        // dialog is later cancelled.
        val settings = SettingsController.with(activity)
        settings.increasePdfCounter()
        settings.saveFileName(file.fileName.name)

        if(settings.editFilenameBeforeSaving()) MaterialDialog(activity).show {
            customView(R.layout.edit_text_with_label, scrollable = true)
            val editText = getCustomView().findViewById<EditText>(R.id.name).apply {
                hint = file.fileName.name
                setText(file.fileName.name)
                cursorToEnd()
            }
            getCustomView().findViewById<TextView>(R.id.extension).text = ".${file.fileName.extension}"

            // With the dialog not cancelable, the callback is reached only through one of the two
            // buttons.
            cancelable(false)

            positiveButton {
                // The typed text is passed as it stands, empty or not; only the analytics event
                // tells the two cases apart.
                shareRenamed(file, editText.text.toString(), activity, completation)
            }
            negativeButton {
                completation()
            }
        }
        else {
            internalShareFile(file, activity)
            completation()
        }
    }

    internal fun shareRenamed(
        file: OutputFile,
        newName: String,
        activity: Activity,
        completation: () -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            FirebaseAnalytics.getInstance(activity).apply {
                if(newName.isEmpty()) logEvent("dialog__edit_file_name_use_default")
                else logEvent("dialog__edit_file_name_use_custom")
            }

            // The move runs on the IO dispatcher to keep disk work off the main thread, and the
            // returned file replaces the original for sharing.
            val fileToShare = withContext(Dispatchers.IO) {
                file.move(activity, FileName(newName, file.fileName.extension))
            }

            internalShareFile(fileToShare, activity)

            // Runs on Main after the chooser has been started.
            completation()
        }
    }

    internal fun internalShareFile(file: OutputFile, activity: Activity) {
        // Only proceed when the document processor reports this app's package
        if(DocumentProcessor.instance(activity).magic() != activity.packageName) return

        FirebaseAnalytics.getInstance(activity).logEvent("show__PDF_share_screen", Bundle().apply {
            val settings = SettingsController.with(activity)
            // A stored value of 0 is reported as 0; otherwise elapsed milliseconds are divided by
            // 1000 with integer division, so 90500 ms gives 90.
            val firstTime = settings.firstTime().let{ if(it != 0L) (System.currentTimeMillis() - it) / 1000 else it}
            putLong("seconds_from_install", firstTime)
            putLong("pdf_count", settings.pdfCounter())
            putBoolean("premium", PaymentsUtils.instance(activity).isBought())
        })

        // Saved again here so a name changed in shareRenamed is recorded.
        SettingsController.with(activity).saveFileName(file.fileName.name)
        activity.startActivity(makeShareIntent(activity, file))
    }

    fun openDocument(file: OutputFile, activity: Activity) {
        if(DocumentProcessor.instance(activity).magic() != activity.packageName) return

        try {
            // startActivity throws ActivityNotFoundException when no installed app handles
            // ACTION_VIEW for this URI and type.
            activity.startActivity(makeOpenIntent(activity, file.outUri(activity, activity.getAuthority())))
        }
        catch (e: ActivityNotFoundException) {
            FirebaseAnalytics.getInstance(activity).logEvent("show__error__no_app_reader_installed")

            MaterialDialog(activity).apply {
                cancelable(false)
                message(R.string.error__no_app_reader_installed__message)
                positiveButton(R.string.error__no_app_reader_installed__button_install) {
                    activity.startActivity(
                        makeViewIntent(Uri.parse(activity.getString(R.string.url__play__app_reader)))
                    )
                }
                // This fallback starts the chooser directly, skipping the analytics and the name
                // saving done in internalShareFile.
                negativeButton(R.string.error__no_app_reader_installed__button_share) {
                    activity.startActivity(makeShareIntent(activity, file))
                }
            }.show()
        }
    }

    /**
     * Builds an ACTION_SEND intent with the content URI as EXTRA_STREAM and wraps it in a chooser;
     * the read grant flag lets the receiving app open the URI.
     */
    internal fun makeShareIntent(activity: Context, file: OutputFile) = Intent(Intent.ACTION_SEND).apply {
        val outUri = file.outUri(activity, activity.getAuthority())
        activity.grantUriPermission(activity.packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        type = file.mimeType
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        putExtra(Intent.EXTRA_STREAM, outUri)
        // Only when the config does not report the pro version is the sharing link added as extra
        // text.
        if(!ConfigController.instance(activity).proVersion())
            putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sharing_link))
    }.let {
        Intent.createChooser(it, activity.getString(R.string.share_file))
    }

    private fun makeOpenIntent(activity: Context, outUri: Uri) = Intent(Intent.ACTION_VIEW).apply {
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The type comes from DocumentProcessor rather than from the file's own mimeType, which
        // the share intent uses.
        setDataAndType(outUri, DocumentProcessor.instance(activity).mimeType())
    }

    /**
     * Carries only the URI, used to open the store link for a reader app.
     */
    internal fun makeViewIntent(uri: Uri) = Intent(Intent.ACTION_VIEW).apply {
        data = uri
    }
}
