/*
 * Declares a callback contract of three methods that take the same parameters: a resource name, a
 * profile, a hex color string, a gradient orientation, a color array, a type string, a radius and
 * a ratio string.
 */
package com.torrolin.invitationcardmaker.main;

import android.graphics.drawable.GradientDrawable;

public interface GradientStyleListener {
    void applyGradient(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation,
                       int[] colorArray, String gradientType, int radius, String ratio);
    void applyAlternateGradient(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation,
                       int[] colorArray, String gradientType, int radius, String ratio);
    void applyBackground(String resourceName, String profile, String hexColor, GradientDrawable.Orientation orientation,
                       int[] colorArray, String gradientType, int radius, String ratio);
}
