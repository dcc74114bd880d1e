/*
 * Moves an EditText's cursor to the end of its current text.
 */
package com.veltedor.cameraui.ex

import android.widget.EditText

internal fun EditText.cursorToEnd() = setSelection(text.length)
