/*
 * Declares the camera screen's view commands for Moxy. By default the latest call of each method
 * is kept and replayed to a reattached view, while commands marked one-execution run only once and
 * are never replayed.
 */
package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.core.OutputFile
import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

@StateStrategyType(AddToEndSingleStrategy::class)
interface CameraView : MvpView {

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun init()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun resume()

    /**
     * Under the default strategy, a view that attaches later gets only the last show value.
     */
    fun showProgressBar(show: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun shareFile(outputFile: OutputFile, result: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun openFile(outputFile: OutputFile)

    fun toButtonsState()
}
