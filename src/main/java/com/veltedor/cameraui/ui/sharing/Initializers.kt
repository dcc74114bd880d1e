/*
 * Singleton function objects that each build a SettingsController, DocumentProcessor or
 * ConfigController from App.app when invoked. A caller can therefore hold the builder and create
 * the object later.
 */
package com.veltedor.cameraui.ui.sharing

import com.veltedor.cameraui.App
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.SettingsController

/**
 * Lazy initializers; App.app must be set before they run.
 */
object SettingsControllerSC : () -> SettingsController {
    /**
     * Each call makes a new SettingsController. Its state lives in shared preferences, so the new
     * instance still sees the stored values.
     */
    override fun invoke() = SettingsController.with(App.app)
}

object DocumentProcessorSC : () -> DocumentProcessor {
    override fun invoke() = DocumentProcessor.instance(App.app)
}

object ConfigControllerSC : () -> ConfigController {
    override fun invoke() = ConfigController.instance(App.app)
}
