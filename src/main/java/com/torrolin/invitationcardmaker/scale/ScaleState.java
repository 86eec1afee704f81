/*
 * Holds a scale, a center point and a rotation as a Serializable snapshot. The center is stored as
 * two float fields rather than as a PointF, so the object serializes with plain fields, and
 * getCenter builds a new PointF on each call.
 */
package com.torrolin.invitationcardmaker.scale;

import android.graphics.PointF;

import java.io.Serializable;

public class ScaleState implements Serializable{
    private float scale = 0;
    private float centerX = 0;
    private float centerY = 0;
    private int rotation;
    public ScaleState(float scale, PointF center, int rotation){
        this.scale = scale;
        this.centerX = center.x;
        this.centerY = center.y;
        this.rotation = rotation;
    }

    public PointF getCenter() { return new PointF(centerX, centerY); }

    public int getRotation() { return rotation; }

    public float getScale() { return scale; }
}
