// Stand-in for the image-edit library's Matrix3 (not served): a 3×3 matrix of 9 floats, row by row,
// handing on to android.graphics.Matrix.
package com.xinlan.imageeditlibrary.editimage.utils

import android.graphics.Matrix

class Matrix3(values: FloatArray) {

    private val matrix = Matrix().apply { setValues(values) }

    fun inverseMatrix(): Matrix3 {
        val inverse = Matrix()
        matrix.invert(inverse)
        return Matrix3(FloatArray(9).also { inverse.getValues(it) })
    }

    fun getValues(): FloatArray = FloatArray(9).also { matrix.getValues(it) }
}
