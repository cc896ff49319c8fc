package com.google.android.material.shape;

import kotlin.ResultKt;

public final class RoundedCornerTreatment extends ResultKt {
    public RoundedCornerTreatment() {
    }

    @Override
    public final void getCornerPath(ShapePath shapePath, float interpolation, float radius) {
        // The corner is a quarter arc from 180 to 270 degrees in a square of side 2 * radius *
        // interpolation; radius 8 at interpolation 0.5 gives side 8.
        shapePath.reset(radius * interpolation, 180.0f, 90.0f);
        float diameter = 2.0f * radius * interpolation;
        ShapePath.PathArcOperation pathArcOperation = new ShapePath.PathArcOperation(0.0f, 0.0f, diameter, diameter);
        pathArcOperation.startAngle = 180.0f;
        pathArcOperation.sweepAngle = 90.0f;
        shapePath.operations.add(pathArcOperation);
        ShapePath.ArcShadowOperation arcShadowOperation = new ShapePath.ArcShadowOperation(pathArcOperation);
        // The connecting shadow must be added before the arc shadow so it runs from the previous
        // shadow angle up to the arc's 180-degree start.
        shapePath.addConnectingShadowIfNecessary(180.0f);
        shapePath.shadowCompatOperations.add(arcShadowOperation);
        // Matches the arc's end angle, so the next connecting shadow starts from there.
        shapePath.currentShadowAngle = 270.0f;
        float extent = diameter - 0.0f;
        float center = (0.0f + diameter) * 0.5f;
        float halfExtent = extent / 2.0f;
        double radians = Math.toRadians(270.0f);
        // At 270 degrees the end is (center, center - halfExtent), the top middle; side 8 ends at
        // about (4, 0).
        shapePath.endX = ((float) Math.cos(radians) * halfExtent) + center;
        shapePath.endY = (halfExtent * ((float) Math.sin(radians))) + center;
    }
}
