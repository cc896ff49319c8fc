package com.google.android.material.shape

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoundedCornerTreatmentTest {

    @Test
    fun cornerOfRadius8AtHalfInterpolationEndsAtTheTopMiddle() {
        val path = ShapePath()
        RoundedCornerTreatment().getCornerPath(path, 90f, 0.5f, 8f)
        assertEquals(0f, path.startX, 1e-4f)
        assertEquals(4f, path.startY, 1e-4f)
        assertEquals(4f, path.endX, 1e-4f)
        assertEquals(0f, path.endY, 1e-4f)
    }

    @Test
    fun materialKeepsTheCornerSizeSetBeforeARoundedCorner() {
        val model = ShapeAppearanceModel.builder().setAllCornerSizes(8f)
            .setAllCorners(MaterialShapeUtils.createCornerTreatment(CornerFamily.ROUNDED)).build()
        assertEquals(8f, model.topLeftCornerSize.getCornerSize(RectF(0f, 0f, 100f, 100f)), 0f)
    }
}
