// Stand-in for the Google Maps add-on's Projection: turns points on Earth into pixels of a MapView
// and back, with the Web Mercator projection of a world 256 * 2^zoom pixels wide, the view's centre
// point at the middle of the view. toPixels and fromPixels are inverses (to the pixel).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Puts the view pixel of the point into out (a new Point when out is null) and returns it.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize();
		GeoPoint center = mapView.getCenter();
		double x = worldX(in.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size)
				+ mapView.getWidth() / 2.0;
		double y = worldY(in.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size)
				+ mapView.getHeight() / 2.0;
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}

	/**
	 * The point on Earth under view pixel (x, y).
	 */
	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		GeoPoint center = mapView.getCenter();
		double wx = x - mapView.getWidth() / 2.0 + worldX(center.getLongitudeE6(), size);
		double wy = y - mapView.getHeight() / 2.0 + worldY(center.getLatitudeE6(), size);
		double longitude = (wx / size - 0.5) * 360;
		longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mapView.getZoom());
	}

	private static double worldX(int longitudeE6, double size) {
		return (longitudeE6 / 1E6 / 360 + 0.5) * size;
	}

	private static double worldY(int latitudeE6, double size) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double phi = Math.toRadians(latitude);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * size;
	}
}
