/*
 * Static float helpers for crop geometry: a rect's aspect ratio and linear mappings between value
 * ranges.
 */
package com.torrolin.invitationcardmaker.crop;

import android.graphics.Rect;

public class CropMath {

	public static float aspectRatio(Rect r) {
		// 1f forces float division, e.g. 400 by 300 gives 1.333; a zero height gives infinity, or
		// NaN when the width is zero too.
		return 1f * (r.width()) / (r.height());
	}

	public static float progressOf(float low, float high, float value) {
		return (high - low) / value;
	}

	public static float progressInRange(float lowIn, float highIn, float lowOut, float highOut) {
		return (lowOut - lowIn) / (highOut - highIn);
	}

	public static float scaleSpan(float lowOut, float highOut, float progress) {
		return progress * (highOut - lowOut);
	}

	public static float valueAt(float mapLow, float offset, float position, float progress) {
		// progress is a divisor here and in reverseMap, so zero gives an infinite or NaN result.
		return offset + (position - mapLow) / progress;
	}

	public static float reverseValue(float mapLow, float offset, float mapped,
			float progress) {
		return offset - progress * (mapped - mapLow);
	}

	public static float mapValue(float actualLow, float low, float high, float progress) {
		// For example, actualLow 10, low 0, high 50 and progress 0.5 give 35.
		return (high - low) * progress + actualLow;
	}

	public static float reverseMap(float actualLow, float position, float offset, float progress) {
		return offset - (position - actualLow) / progress;
	}

}
