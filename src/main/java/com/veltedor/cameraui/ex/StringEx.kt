/*
 * Deletes every \ / : * ? " < > | character from the string.
 */
package com.veltedor.cameraui.ex

fun String.removeRestrictedSymbolsFromPath() = replace(Regex("[\\\\/:*?\"<>|]"), "")
