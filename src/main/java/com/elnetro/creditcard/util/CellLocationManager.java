package com.elnetro.creditcard.util;

/**
 * Cell-tower locating. DesktopViewActivity keeps one as a field and stops it once a position is
 * known; locating itself goes through BaiduLocationHandler, so nothing here runs in between.
 */
public class CellLocationManager {

	/**
	 * Does nothing, so calling it more than once has no effect.
	 */
	public void stop() {
	}
}
