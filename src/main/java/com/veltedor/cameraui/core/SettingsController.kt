/*
 * Keeps the app's persisted flags, counters and choices in the private "settings"
 * SharedPreferences, with one key per setting and usually a reader and a writer for each. Every
 * instance reads and writes the same file, so separate instances made through with() see each
 * other's writes. Booleans default to false, longs to 0 and the camera size to -1. Writes go
 * through apply(), which returns before the disk write finishes.
 */
package com.veltedor.cameraui.core

import android.content.Context

class SettingsController(val context: Context) {
    companion object {
        /**
         * Builds a fresh controller and runs block on it before returning it, e.g. with(ctx) {
         * writeAutoSave(true) }.
         */
        fun with(context: Context, block: SettingsController.() -> Unit = {}) =
            SettingsController(context).apply(block)

        private const val FIRST_TIME = "first_time"
        private const val FIRST_VERSION = "first_version"
        private const val WAS_BOUGHT = "was_bought"
        private const val PDF_COUNTER = "pdf_counter"
        private const val FILE_NAME = "file_name"
        private const val EDIT_FILE_NAME = "edit_file_name"
        private const val OPTIMIZE_IMAGE = "optimize_image"
        private const val AUTO_SAVE = "auto_save"
        private const val AUTO_SHARE = "auto_share"
        private const val SELECTED_URI = "selected_uri"
        private const val CAMERA_SIZE = "camera_size"
        private const val NOTIFICATION_TIME = "notification_time"
        private const val DONT_SHOW_NOTIFICATION = "dont_show_notification"
        private const val GOOGLE_PLAY_VISITED = "google_play_visited"
        private const val RATE2_DIALOG_APPEARED = "rate2_dialog_appeared"
        private const val IN_APP_DIALOG_APPEARED = "in_app_dialog_appeared"
    }

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A key that was never written reads as false, so every flag starts off.
     */
    private fun get(key: String) = prefs.getBoolean(key, false)

    /**
     * Records the time and app version of the first run; later calls change nothing.
     */
    fun update() {
        // A FIRST_TIME of 0 means no first run has been recorded. The time and the version go into
        // one editor, so they are applied together.
        if (firstTime() == 0L) prefs.edit()
            .putLong(FIRST_TIME, System.currentTimeMillis())
            .putString(FIRST_VERSION, context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            .apply()
    }

    fun firstTime() = prefs.getLong(FIRST_TIME, 0L)

    /**
     * Versions are compared part by part as numbers, so "1.10" is after "1.9". Without a recorded
     * first version the user is not old.
     */
    fun oldUser(): Boolean {
        // When no first version is stored, this returns false before the config is consulted.
        val first = versionParts(prefs.getString(FIRST_VERSION, null) ?: return false)
        val inApp = versionParts(ConfigController.instance(context).firstVersionWithInApp())
        // The shorter list is padded with zeros, and the first part that differs decides. For
        // example, first "1.9" gives [1,9] and in-app "1.10" gives [1,10]. The differences are
        // [0,-1], so the result is -1 < 0, which is true. Equal versions give only zeros and
        // return false.
        return (0 until maxOf(first.size, inApp.size))
            .map { first.getOrElse(it) { 0 } - inApp.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 }?.let { it < 0 } ?: false
    }

    /**
     * Each part keeps only its leading digits: "2.3-beta" gives [2,3]. A part with no leading
     * digit, such as "rc1" or "", becomes 0.
     */
    private fun versionParts(version: String) =
        version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    fun wasBought() = get(WAS_BOUGHT)

    fun writeWasBought() = put(WAS_BOUGHT, true)

    /**
     * Reads the current count, which starts at 0, and writes it back plus one.
     */
    fun increasePdfCounter() = prefs.edit().putLong(PDF_COUNTER, pdfCounter() + 1).apply()

    fun pdfCounter() = prefs.getLong(PDF_COUNTER, 0L)

    fun saveFileName(name: String) = prefs.edit().putString(FILE_NAME, name).apply()

    /**
     * Returns an empty string, never null, when no name has been saved.
     */
    fun savedFileName(): String = prefs.getString(FILE_NAME, "") ?: ""

    fun editFilenameBeforeSaving() = get(EDIT_FILE_NAME)

    fun writeEditFileNameBeforeSaving(value: Boolean) = put(EDIT_FILE_NAME, value)

    fun optimizeMessageBeforeSaving() = get(OPTIMIZE_IMAGE)

    fun writeOptimizeImageBeforeSaving(value: Boolean) = put(OPTIMIZE_IMAGE, value)

    fun autoSave() = get(AUTO_SAVE)

    fun writeAutoSave(value: Boolean) = put(AUTO_SAVE, value)

    fun autoShare() = get(AUTO_SHARE)

    fun writeAutoShare(value: Boolean) = put(AUTO_SHARE, value)

    /**
     * Writing null removes the key in SharedPreferences, so later reads return null.
     */
    fun writeSelectedUri(uri: String?) = prefs.edit().putString(SELECTED_URI, uri).apply()

    /**
     * Returns the stored folder even while auto-save is off.
     */
    @Deprecated("Ignores auto-save", ReplaceWith("selectedUriOrNullIfDisabled()"))
    fun rawSelectedUri(): String? = prefs.getString(SELECTED_URI, null)

    /**
     * Reads the same key as rawSelectedUri but returns null whenever autoSave() is false.
     */
    fun selectedUriOrNullIfDisabled(): String? = if (autoSave()) prefs.getString(SELECTED_URI, null) else null

    /**
     * -1 means no camera size has been saved yet.
     */
    fun savedCameraSize() = prefs.getInt(CAMERA_SIZE, -1)

    fun saveCameraSize(size: Int) = prefs.edit().putInt(CAMERA_SIZE, size).apply()

    /**
     * Once a time is stored, isNeedToShowNotification stays false, because it requires the stored
     * time to be 0.
     */
    fun writeNotificationTime() = prefs.edit().putLong(NOTIFICATION_TIME, System.currentTimeMillis()).apply()

    /**
     * The rate notification is shown at most once, and never after the user answered a rate dialog.
     */
    fun isNeedToShowNotification() =
        !get(DONT_SHOW_NOTIFICATION) && prefs.getLong(NOTIFICATION_TIME, 0L) == 0L

    fun writeDontShowNotification() = put(DONT_SHOW_NOTIFICATION, true)

    fun writeGooglePlayVisited(visited: Boolean) = put(GOOGLE_PLAY_VISITED, visited)

    /**
     * The rate2 dialog follows a premium dialog, once, and only if the store was not visited.
     */
    fun isNeedToShowInAppDialog() =
        get(IN_APP_DIALOG_APPEARED) && !get(RATE2_DIALOG_APPEARED) && !get(GOOGLE_PLAY_VISITED)

    /**
     * Together with writeGooglePlayVisited, these flags drive isNeedToShowInAppDialog. It is true
     * only after the in-app flag is set and before the rate2 flag is set.
     */
    fun writeRate2DialogAppeared() = put(RATE2_DIALOG_APPEARED, true)

    fun writeInAppDialogWasAppeared() = put(IN_APP_DIALOG_APPEARED, true)
}
