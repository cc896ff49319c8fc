package com.google.android.material.shape;

public final class RoundedCornerTreatment extends CornerTreatment {
    // Material's ShapeAppearanceModel.Builder reads this: -1 means no corner size of its own.
    float radius = -1;

    public RoundedCornerTreatment() {
    }

    @Override
    public final void getCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
        // The corner is a quarter arc from 180 to 270 degrees in a square of side 2 * radius *
        // interpolation; radius 8 at interpolation 0.5 gives side 8.
        shapePath.reset(0.0f, radius * interpolation, 180.0f, 90.0f);
        float diameter = 2.0f * radius * interpolation;
        // The connecting shadow must be added before the arc shadow so it runs from the previous
        // shadow angle up to the arc's 180-degree start; addArc adds the arc, then both shadows.
        shapePath.addArc(0.0f, 0.0f, diameter, diameter, 180.0f, 90.0f);
        // Matches the arc's end angle, so the next connecting shadow starts from there.
        shapePath.currentShadowAngle = 270.0f;
        float center = diameter * 0.5f;
        float halfExtent = diameter / 2.0f;
        double radians = Math.toRadians(270.0f);
        // At 270 degrees the end is (center, center - halfExtent), the top middle; side 8 ends at
        // about (4, 0).
        shapePath.endX = ((float) Math.cos(radians) * halfExtent) + center;
        shapePath.endY = (halfExtent * ((float) Math.sin(radians))) + center;
    }
}
