// Stand-in for the fotoapparat focus view: a small replacement written for this project, not the library's code.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import io.fotoapparat.hardware.metering.FocalRequest

/** Reports each tap (finger lifted) to the focal point listener. */
class FocusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var listener: (FocalRequest) -> Unit = {}

    fun setFocalPointListener(listener: (FocalRequest) -> Unit) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) listener(FocalRequest(event.x, event.y))
        return true
    }
}
