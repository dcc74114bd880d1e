/*
 * Chooses which promoted app the banner shows. The choice is driven by a single string from
 * RemoteConfigController, which is mapped to a BannerInfo holding resource ids and two event-name
 * strings. The mapping runs once, while the controller is being built, and any unrecognised value
 * leaves info null. Callers get the controller through instance, which asks the App object for it.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R

class BannerController(val context: Context) {

    companion object {

        /**
         * The cast fails with a ClassCastException if the application context is not an App.
         */
        fun instance(context: Context): BannerController =
            (context.applicationContext as App).bannerController()

        /**
         * Each key must equal the remote value as a whole, case-sensitive string, so
         * "photo2docx.pro" and "photo2docx" never match each other.
         */
        private const val PHOTO2DOCX_PRO = "photo2docx.pro"

        private const val DAYTODO = "daytodo"
        private const val PHOTO2DOCX = "photo2docx"
        private const val HABITS = "habits"
        private const val PHOTOONLOCKSCREEN = "photoonlockscreen"
        private const val PHOTO2PDF_PRO = "photo2pdf.pro"
        private const val WATERMARKER = "watermarker"

    }

    /**
     * Although declared lazy, this is first read by the initializer of info below, so the remote
     * config controller is obtained during construction.
     */
    private val remoteConfig: RemoteConfigController by lazy {
        RemoteConfigController.instance(context)
    }

    /**
     * Computed once in the constructor, so later remote config changes do not reach an existing
     * instance. Any value outside the seven keys, including an empty string, falls to else and
     * gives null.
     */
    val info = when (remoteConfig.settingsBannerApp()) {

        PHOTO2DOCX_PRO -> {
            // Every branch uses the same pattern: a drawable id, three string resource ids, and
            // event names that end with the same suffix for show and click.
            BannerInfo(
                icon = R.drawable.app_docx_pro_icon,
                title = R.string.opt__app_banner__label__photo2docx_pro,
                name = R.string.opt__app_banner__app_name__photo2docx_pro,
                url = R.string.url__play__photo2doc_pro_from_banner,
                showEvent = "show__opt__banner_docx_pro",
                clickEvent = "click__opt__banner_docx_pro",
            )
        }

        HABITS -> {
            BannerInfo(
                icon = R.drawable.app_habits_icon,
                title = R.string.opt__app_banner__label__habits,
                name = R.string.opt__app_banner__app_name__habits,
                url = R.string.url__play__habits_from_banner,
                showEvent = "show__opt__banner_habits",
                clickEvent = "click__opt__banner_habits",
            )
        }

        PHOTO2DOCX -> {
            BannerInfo(
                icon = R.drawable.app_docx_icon,
                title = R.string.opt__app_banner__label__photo2docx,
                name = R.string.opt__app_banner__app_name__photo2docx,
                url = R.string.url__play__photo2doc_from_banner,
                showEvent = "show__opt__banner_docx",
                clickEvent = "click__opt__banner_docx",
            )
        }

        PHOTO2PDF_PRO -> {
            BannerInfo(
                icon = R.drawable.app_pdf_pro_icon,
                title = R.string.opt__app_banner__label__photo2pdf_pro,
                name = R.string.opt__app_banner__app_name__photo2pdf_pro,
                url = R.string.url__play__pdf_pro_from_banner,
                showEvent = "show__opt__banner_pdf_pro",
                clickEvent = "click__opt__banner_pdf_pro",
            )
        }

        WATERMARKER -> {
            BannerInfo(
                icon = R.drawable.app_watermarker_icon,
                title = R.string.opt__app_banner__label__watermarker,
                name = R.string.opt__app_banner__app_name__watermarker,
                url = R.string.url__play__watermarker_from_banner,
                showEvent = "show__opt__banner_watermarker",
                clickEvent = "click__opt__banner_watermarker",
            )
        }

        DAYTODO -> {
            BannerInfo(
                icon = R.drawable.app_daytodo_icon,
                title = R.string.opt__app_banner__label__daytodo,
                name = R.string.opt__app_banner__app_name__daytodo,
                url = R.string.url__play__daytodo_from_banner,
                showEvent = "show__opt__banner_daytodo",
                clickEvent = "click__opt__banner_daytodo",
            )
        }

        PHOTOONLOCKSCREEN -> {
            BannerInfo(
                icon = R.drawable.app_photoonlockscreen_icon,
                title = R.string.opt__app_banner__label__photoonlockscreen,
                name = R.string.opt__app_banner__app_name__photoonlockscreen,
                url = R.string.url__play__photoonlockscreen_from_banner,
                showEvent = "show__opt__banner_photoonlockscreen",
                clickEvent = "click__opt__banner_photoonlockscreen",
            )
        }

        else -> null

    }

    /**
     * Only icon is a drawable id; title, name and url are string resource ids that callers must
     * resolve through a Context. showEvent and clickEvent are literal strings, not resources.
     */
    data class BannerInfo(
        val icon: Int,
        val title: Int,
        val name: Int,
        val url: Int,
        val showEvent: String,
        val clickEvent: String,
    )

}
