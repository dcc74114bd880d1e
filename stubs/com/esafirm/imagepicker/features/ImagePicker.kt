// Stand-in for the esafirm image picker: a small replacement on the system's content picker, written for this project, not the library's code.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

/** Builder whose options other than start() are accepted and ignored: the system picker always offers several images. */
class ImagePicker private constructor(private val fragment: Fragment) {
    fun folderMode(folderMode: Boolean) = this
    fun toolbarFolderTitle(title: String) = this
    fun includeVideo(includeVideo: Boolean) = this
    fun multi() = this
    fun showCamera(showCamera: Boolean) = this
    fun enableLog(enableLog: Boolean) = this

    fun start() = fragment.startActivityForResult(
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_CODE
    )

    companion object {
        const val REQUEST_CODE = 553

        fun create(fragment: Fragment) = ImagePicker(fragment)

        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        /** The chosen images: the result's clip data when several, else its data URI. */
        fun getImages(data: Intent?): List<Image> = data?.clipData?.let { clip -> List(clip.itemCount) { Image(clip.getItemAt(it).uri) } }
            ?: listOfNotNull(data?.data?.let(::Image))
    }
}
