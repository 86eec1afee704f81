/*
 * Moves the crop window without resizing it, so that its center lands on the touch point. It then
 * moves the window back inside scaleRect. resizeEdges ignores the aspect ratio and delegates here,
 * and no edge pair is passed to the superclass.
 */
package com.torrolin.invitationcardmaker.crop;

import android.graphics.Rect;

/** A {@link CropHandler} that moves the whole crop window so its center follows the touch point. */
class CenterScaleHandler extends CropHandler {

	CenterScaleHandler() {
		super(null, null);
	}

	/* Overrides CropHandler.scaleFromCenter() */
	@Override
	void scaleFromCenter(float x, float y, Rect scaleRect, float minRectWidth) {
		
		float left = Edge.LEFT.getCoordinate();
		float top = Edge.TOP.getCoordinate();
		float right = Edge.RIGHT.getCoordinate();
		float bottom = Edge.BOTTOM.getCoordinate();
		
		// For left 100, right 300 and x 250, the center is 200 and dX is 50, so all four edges
		// shift by 50 and the width stays 200.
		float dX = x - (left + right) / 2;
		float dY = y - (top + bottom) / 2;
		
		Edge.LEFT.offset(dX);
		Edge.TOP.offset(dY);
		Edge.RIGHT.offset(dX);
		Edge.BOTTOM.offset(dY);
		
		if (Edge.LEFT.isOutsideMargin(scaleRect, minRectWidth)) {
			// The value snapToRect returns is applied to the opposite edge, so both edges move
			// together and the size is kept; per axis only one side is corrected.
			Edge.RIGHT.offset(Edge.LEFT.snapToRect(scaleRect));
		} else if (Edge.RIGHT.isOutsideMargin(scaleRect, minRectWidth)) {
			Edge.LEFT.offset(Edge.RIGHT.snapToRect(scaleRect));
		}
		if (Edge.TOP.isOutsideMargin(scaleRect, minRectWidth)) {
			Edge.BOTTOM.offset(Edge.TOP.snapToRect(scaleRect));
		} else if (Edge.BOTTOM.isOutsideMargin(scaleRect, minRectWidth)) {
			Edge.TOP.offset(Edge.BOTTOM.snapToRect(scaleRect));
		
		}					

	}
	
	/* Overrides CropHandler.resizeEdges() */
	@Override
	void resizeEdges(float x, float y, float aspectRatio, Rect scaleRect, float minRectWidth) {
		scaleFromCenter(x,y,scaleRect,minRectWidth);
	}
}
