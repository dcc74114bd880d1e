// Stand-in for fotoapparat's loggers: a small replacement written for this project, not the library's code.
package io.fotoapparat.log

import android.util.Log

typealias Logger = (String) -> Unit

fun logcat(): Logger = { Log.d("Fotoapparat", it) }

fun loggers(vararg loggers: Logger): Logger = { message -> loggers.forEach { it(message) } }
