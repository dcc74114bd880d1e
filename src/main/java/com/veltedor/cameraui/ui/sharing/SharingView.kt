/*
 * Commands the sharing presenter sends to its screen. By default only the latest call of each
 * command is kept and replayed when the view reattaches. init, sharing, opening and logging run
 * once and are not replayed.
 */
package com.veltedor.cameraui.ui.sharing

import android.os.Bundle
import com.veltedor.cameraui.core.OutputFile
import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

@StateStrategyType(AddToEndSingleStrategy::class)
interface SharingView: MvpView {

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun init()


    @StateStrategyType(OneExecutionStateStrategy::class)
    fun shareFileAndFinish(outputFile: OutputFile)

    fun toButtonsState()


    @StateStrategyType(OneExecutionStateStrategy::class)
    fun openFile(outputFile: OutputFile)


    @StateStrategyType(OneExecutionStateStrategy::class)
    fun logEvent(event: String, args: Bundle? = null)


    fun finish()
}
