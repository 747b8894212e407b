// Stand-in for the image-edit library's zoom view (not served): shows a bitmap fitted into the view
// and centred, with a pinch zoom about the centre that can be turned off.
package com.xinlan.imageeditlibrary.editimage.view.imagezoom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

open class ImageViewTouchBase(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    enum class DisplayType { FIT_TO_SCREEN }

    private var scaleEnabled = true
    private var zoom = 1f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 4f)
            fit()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fit()
    }

    fun setDisplayType(type: DisplayType) {
        zoom = 1f
        fit()
    }

    fun setScaleEnabled(enabled: Boolean) {
        scaleEnabled = enabled
    }

    /** The matrix that maps the bitmap's pixels onto the view. */
    fun getImageViewMatrix(): Matrix = Matrix(imageMatrix)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        fit()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = scaleEnabled && scaleDetector.onTouchEvent(event)

    private fun fit() {
        val image = drawable ?: return
        if (width == 0 || height == 0) return
        val scale = minOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight) * zoom
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - image.intrinsicWidth * scale) / 2, (height - image.intrinsicHeight * scale) / 2)
        }
    }
}
