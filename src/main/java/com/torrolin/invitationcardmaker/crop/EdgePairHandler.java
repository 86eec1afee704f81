package com.torrolin.invitationcardmaker.crop;

import android.graphics.Rect;

/**
 * A {@link CropHandler} that moves a primary edge and then adjusts the paired
 * secondary edge to keep the aspect ratio.
 */
class EdgePairHandler extends CropHandler {
	/**
	 * These edges go to CropHandler. The pair that leads is chosen anew on each touch.
	 */
	EdgePairHandler(Edge leftEdge, Edge rightEdge) {
		super(leftEdge, rightEdge);
	}

	/* Overrides CropHandler.resizeEdges() */
	@Override
	void resizeEdges(float x, float y, float aspectRatio, Rect scaleRect,
			float minRectWidth) {
		// Which edge is primary depends on the touch point and the aspect ratio. The secondary
		// edge is always derived from it, so the order of the adjustments below matters.
		EdgePair activeEdges = getActiveEdges(x, y, aspectRatio);
		Edge primary = activeEdges.primary;
		Edge secondary = activeEdges.secondary;

		// Adjust the primary edge position.
		primary.adjustCoordinate(x, y, scaleRect, minRectWidth, aspectRatio);

		// Adjust the secondary edge position based on the primary edge.
		secondary.adjustCoordinate(aspectRatio);

		// If the secondary edge no longer fits on the screen,
		if (secondary.isOutsideMargin(scaleRect, minRectWidth)) {

			// Set the secondary edge at the edge of the screen.
			secondary.snapToRect(scaleRect);

			// Re-adjust the primary edge to meet the secondary edge.
			primary.adjustCoordinate(aspectRatio);
		}
	}

}
