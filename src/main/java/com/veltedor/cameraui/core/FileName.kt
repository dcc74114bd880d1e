/*
 * Holds a file name as base name and extension and renders it as a path-safe string, optionally
 * with a numeric postfix that OutputFile uses to avoid name clashes.
 */
package com.veltedor.cameraui.core

import com.veltedor.cameraui.ex.removeRestrictedSymbolsFromPath

data class FileName(val name: String, val extension: String) {

    private val string: String = "$name.$extension".removeRestrictedSymbolsFromPath()

    private fun nameWithPostfix(postfix: Int): String = "${name}_$postfix".removeRestrictedSymbolsFromPath()

    fun string(postfix: Int = 0): String {
        // Postfix 0 means no suffix, so string(0) gives name.ext and string(2) gives name_2.ext.
        return if (postfix == 0) {
            string
        } else {
            "${nameWithPostfix(postfix)}.$extension".removeRestrictedSymbolsFromPath()
        }
    }

    fun withPostfix(postfix: Int): FileName {
        return if (postfix == 0) {
            this
        } else {
            copy(name = nameWithPostfix(postfix))
        }
    }

    companion object {
        fun parse(name: String): FileName {
            // The regex splits only at the last dot, so "scan.v2.pdf" gives name "scan.v2" and
            // extension "pdf"; a name without a dot gives a one-element list, so name and
            // extension are both the whole string.
            val split = name.split("\\.(?=[^\\.]+$)".toRegex())
            return FileName(split.first(), split.last())
        }
    }

}
