// Stand-in for the image-edit library's text sticker view (not served): draws its text centred on
// (layout_x, layout_y), scaled by mScale and turned by mRotateAngle, through the same drawText that
// burns it into a picture; one finger drags it.
package com.xinlan.imageeditlibrary.editimage.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class TextStickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var layout_x = 0f
    var layout_y = 0f
    var mScale = 1f
    var mRotateAngle = 0f
    private var text = ""
    private var editText: EditText? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        textAlign = Paint.Align.CENTER
        textSize = 32 * resources.displayMetrics.density
    }
    private var lastX = 0f
    private var lastY = 0f

    fun setText(text: String) { this.text = text; invalidate() }

    fun setTypeface(typeface: Typeface) { paint.typeface = typeface; invalidate() }

    fun setTextColor(color: Int) { paint.color = color; invalidate() }

    fun setEditText(editText: EditText) { this.editText = editText }

    /** Empties the text and the linked input field. */
    fun clearTextContent() {
        editText?.setText("")
        setText("")
    }

    /** Back to the view's centre, scale 1 and angle 0. */
    fun resetView() {
        layout_x = width / 2f
        layout_y = height / 2f
        mScale = 1f
        mRotateAngle = 0f
        invalidate()
    }

    fun drawText(canvas: Canvas, x: Float, y: Float, scale: Float, angle: Float) {
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(angle)
        canvas.scale(scale, scale)
        canvas.drawText(text, 0f, -(paint.ascent() + paint.descent()) / 2, paint)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = resetView()

    override fun onDraw(canvas: Canvas) = drawText(canvas, layout_x, layout_y, mScale, mRotateAngle)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            layout_x += event.x - lastX
            layout_y += event.y - lastY
            invalidate()
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}
