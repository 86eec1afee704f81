package com.torrolin.invitationcardmaker.main;

import android.graphics.drawable.GradientDrawable;

public interface GradientStyleListener {
    void applyGradient(String colors, String orientationVal, String radioAngle, GradientDrawable.Orientation orientation,
                       int[] gradientColors, String centerVal, int gradientIndex, String gradientName);
    void applyAlternateGradient(String colors, String orientationVal, String radioAngle, GradientDrawable.Orientation orientation,
                       int[] gradientColors, String centerVal, int gradientIndex, String gradientName);
    void applyBackground(String colors, String orientationVal, String radioAngle, GradientDrawable.Orientation orientation,
                       int[] gradientColors, String centerVal, int gradientIndex, String gradientName);
}
