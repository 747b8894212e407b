// Stand-in for the image-edit library's paint view (not served): draws the finger's strokes onto its
// own bitmap of the view's size; the eraser clears their pixels where it passes.
package com.xinlan.imageeditlibrary.editimage.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class CustomPaintView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private lateinit var paintBit: Bitmap
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private var color = Color.RED
    private var paintWidth = 10f
    private var eraserWidth = 40f
    private var eraser = false
    private var lastX = 0f
    private var lastY = 0f

    fun getPaintBit() = paintBit

    fun setColor(color: Int) { this.color = color }

    fun setPaintWidth(width: Float) { paintWidth = width }

    fun getPaintWidth() = paintWidth

    fun setEraserWidth(width: Float) { eraserWidth = width }

    fun getEraserWidth() = eraserWidth

    fun setEraser(eraser: Boolean) { this.eraser = eraser }

    /** True while the eraser is on. */
    fun isEraser() = eraser

    // Hiding the view lets its strokes go, so that each opening of the layer starts clean.
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == GONE && ::paintBit.isInitialized) paintBit.eraseColor(Color.TRANSPARENT)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0) paintBit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            paint.color = color
            paint.strokeWidth = if (eraser) eraserWidth else paintWidth
            paint.xfermode = if (eraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
        } else {
            Canvas(paintBit).drawLine(lastX, lastY, event.x, event.y, paint)
            invalidate()
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (::paintBit.isInitialized) canvas.drawBitmap(paintBit, 0f, 0f, null)
    }
}
