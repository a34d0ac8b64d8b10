package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;

import java.util.ArrayList;
import java.util.List;

public class PathAnimationAction extends Action {
    private final List<Vector2> controlPoints = new ArrayList<>();
    private final float duration;
    private final Interpolation interpolation;
    float offsetX, offsetY;
    private float elapsedTime = 0f;

    public PathAnimationAction(float startX, float startY, float endX, float endY, float offsetX, float offsetY,
                               float duration, Interpolation interpolation) {
        this.duration = duration;
        this.interpolation = interpolation;

        // The offsets must be stored before calculateControlPoint runs, because it reads these
        // fields.
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        // Define the start and end points
        Vector2 startPoint = new Vector2(startX, startY);
        Vector2 endPoint = new Vector2(endX, endY);

        // Add the start point
        controlPoints.add(startPoint);

        // Calculate and add an intermediate control point
        Vector2 controlPoint = calculateControlPoint(startPoint, endPoint);
        controlPoints.add(controlPoint);

        // Add the end point
        controlPoints.add(endPoint);
    }

    @Override
    public boolean act(float delta) {

        // Update elapsed time
        elapsedTime += delta;

        // Calculate the progress of the animation (0 to 1)
        float progress = Math.min(elapsedTime / duration, 1f);

        // Apply the interpolation to get the current position along the curve
        float t = interpolation.apply(progress);

        // Get the interpolated position using Bezier curve
        Vector2 position = new Vector2();
        // The curve describes the actor's centre; half the width and height are subtracted when
        // positioning.
        Bezier.quadratic(position, t, controlPoints.get(0), controlPoints.get(1), controlPoints.get(2), new Vector2());

        // Set the actor's position
        actor.setPosition(position.x - actor.getWidth() / 2f, position.y - actor.getHeight() / 2f);

        // Return true if the animation is complete (progress >= 1)
        return progress >= 1f;
    }

    /**
     * For start (0,0) and end (100,0): the midpoint is (50,0), the perpendicular is (0,1) and the
     * distance is 100. That gives a control point of (50,70) plus the offsets, and the curve peaks
     * at y 35 when t is 0.5.
     */
    private Vector2 calculateControlPoint(Vector2 start, Vector2 end) {
        // Calculate the midpoint between start and end
        Vector2 midpoint = new Vector2((start.x + end.x) / 2f, (start.y + end.y) / 2f);

        // Calculate the direction vector from start to end
        Vector2 direction = new Vector2(end.x - start.x, end.y - start.y).nor();

        // Get a perpendicular vector to create the curve
        Vector2 perpendicular = new Vector2(-direction.y, direction.x); // Rotate 90 degrees

        // Calculate the distance between start and end points for scaling
        float distance = start.dst(end);

        // Create a control point offset from the midpoint in the perpendicular direction
        // This will determine the "bulge" of the curve
        float curveRadiusFactor = 0.7f; // Adjust this to control the arc
        // The perpendicular is the direction turned 90 degrees counterclockwise, so the arc bulges
        // to the left of travel. When start equals end, the distance is 0 and the control point is
        // the midpoint plus the offsets.
        Vector2 controlPoint = midpoint.add(perpendicular.scl(distance * curveRadiusFactor));
        controlPoint.y += offsetY;
        controlPoint.x += offsetX;
        return controlPoint;
    }
}
