// Stand-in for the Google Maps add-on's Overlay: a layer that a MapView draws over its background
// and hands taps to. Both calls do nothing by default; a tap that returns true is handled.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
