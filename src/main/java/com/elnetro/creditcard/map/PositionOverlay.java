/*
 * Draws the user's position and one coupon's location on a map, and lets a tap move the user's
 * position. draw reads the current latitude and longitude from the static GlobalProperties fields
 * and plots that marker once both are set. If the coupon carries coordinates, draw also plots a
 * second marker with a label showing the shortened title and the card name. onTap writes the
 * tapped point back into GlobalProperties. Unless the overlay shows a coupon detail, onTap then
 * runs a background address lookup, which posts message 1 to the handler, and the handler writes
 * the address into addrText.
 */
package com.elnetro.creditcard.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.elnetro.creditcard.R;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PositionOverlay extends Overlay {

	private Projection projection;

	/**
	 * User's position in microdegrees. It stays null until GlobalProperties holds both
	 * coordinates, and it keeps its last value if they go back to -1.
	 */
	private GeoPoint geoPoint;

	private Bitmap bitmap;

	private Bitmap textBj;

	private Context context;

	private SearchCoupon coupon;

	private String cardName;

	private TextView addrText;

	/**
	 * Widths at or below 320 select the smaller font sizes and the narrower label offsets in draw.
	 */
	private int screenWidth;

	/**
	 * When true, onTap records the point but skips the address lookup.
	 */
	private boolean isCouponDetail;

	public PositionOverlay(String cardName, SearchCoupon coupon,
			Context context, int screenWidth, TextView addrText,
			boolean isCouponDetail) {
		this.screenWidth = screenWidth;
		this.context = context;
		this.coupon = coupon;
		this.cardName = cardName;
		this.addrText = addrText;
		this.isCouponDetail = isCouponDetail;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// -1 is the unset value for both coordinates. GeoPoint takes integer microdegrees, so 39.9
		// becomes 39900000, and intValue truncates any fraction toward zero.
		if (GlobalProperties.latitude != -1 && GlobalProperties.longitude != -1) {
			Double latitude = GlobalProperties.latitude * 1E6;
			Double longitude = GlobalProperties.longitude * 1E6;
			geoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
		}

		projection = mapView.getProjection();
		Paint paint = new Paint(); // 建立画笔
		if (screenWidth <= 320) {
			paint.setTextSize(18); // 设置字体大小
		} else {
			paint.setTextSize(24); // 设置字体大小
		}

		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK); // 设置字体颜色
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_business_position);
		textBj = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.google_map_text_bg);

		Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_my_position);
		Point point1 = new Point();
		if (geoPoint != null) {
			projection.toPixels(geoPoint, point1);
			// Offsets the bitmap so its bottom-centre sits on the point. For example, a 40x50
			// bitmap at (100,200) is drawn from (80,150).
			canvas.drawBitmap(bitmap1, point1.x - bitmap1.getWidth() / 2,
					point1.y - bitmap1.getHeight(), null);
		}

		// Coordinates arrive as strings, and a non-numeric value makes parseDouble throw out of
		// draw.
		if (coupon != null && coupon.getLatitude() != null
				&& coupon.getLongitude() != null) {
			Point point = new Point();
			Double latitude = Double.parseDouble(coupon.getLatitude()) * 1E6;
			Double longitude = Double.parseDouble(coupon.getLongitude()) * 1E6;
			GeoPoint geoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
			projection.toPixels(geoPoint, point);
			canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y
					- bitmap.getHeight(), null);
		}
		// Drawn after the coupon marker so the label background and text paint over it, above the
		// marker.
		if (coupon != null && coupon.getLatitude() != null
				&& coupon.getLongitude() != null) {
			Point point = new Point();
			Double latitude = Double.parseDouble(coupon.getLatitude()) * 1E6;
			Double longitude = Double.parseDouble(coupon.getLongitude()) * 1E6;
			GeoPoint geoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
			projection.toPixels(geoPoint, point);

			String drawTitle = coupon.getTitle();
			// Titles longer than 10 characters keep their first 10 plus "...", so a 15-character
			// title becomes 13 characters.
			if (drawTitle.length() > 10) {
				drawTitle = drawTitle.substring(0, 10) + "...";
			}
			if (screenWidth <= 320) {
				canvas.drawBitmap(textBj, point.x - textBj.getWidth() / 2
						- bitmap.getWidth() + 38, point.y - textBj.getHeight()
						- bitmap.getHeight(), null);
				canvas.drawText(drawTitle, point.x - textBj.getWidth() / 2
						+ 16, point.y - textBj.getHeight() - 14, paint);
				// The size is lowered only after the title is drawn, so the title uses 18 or 24
				// and the card line uses 14 or 20. The paint is created fresh on each draw, so the
				// change does not carry into the next frame.
				paint.setTextSize(14);// 设置字体大小
				canvas.drawText(cardName + "信用卡",
						point.x - textBj.getWidth() / 2 + 16, point.y
								- textBj.getHeight() + 10, paint);
			} else {
				canvas.drawBitmap(textBj, point.x - textBj.getWidth() / 2
						- bitmap.getWidth() + 58, point.y - textBj.getHeight()
						- bitmap.getHeight(), null);
				canvas.drawText(drawTitle, point.x - textBj.getWidth() / 2
						+ 23, point.y - textBj.getHeight() - 20, paint);
				paint.setTextSize(20);// 设置字体大小
				canvas.drawText(cardName + "信用卡",
						point.x - textBj.getWidth() / 2 + 23, point.y
								- textBj.getHeight() + 15, paint);
			}
		}
		super.draw(canvas, mapView, shadow);
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the overlay, where addrText can be updated.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { // 定义一个Handler，用于处理下载线程与UI间通讯
			if (msg.what == 1) {
				// An empty lookup result falls back to a text made of the raw longitude and
				// latitude values.
				if (GlobalProperties.nowAddress.equals("")) {
					GlobalProperties.nowAddress = "经度:"
							+ GlobalProperties.longitude + ",纬度:"
							+ GlobalProperties.latitude;
				}
				addrText.setText(GlobalProperties.nowAddress);
			}
		}
	};

	/**
	 * 点击事件
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {

		// Converts microdegrees back to degrees, so 39900000 becomes 39.9. Multiplying by 1.00
		// makes it a double, so the division keeps its fraction.
		GlobalProperties.latitude = point.getLatitudeE6() * 1.00 / 1000000;
		GlobalProperties.longitude = point.getLongitudeE6() * 1.00 / 1000000;

		mapView.refreshDrawableState();

		if (!isCouponDetail) {
			// The network call runs off the calling thread, and its result returns only through
			// the handler message.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String newAddr = getAddressbyPoint();
					GlobalProperties.nowAddress = KayouJsonUtil
							.getNowAddress(newAddr);
					handler.sendEmptyMessage(1);

				}
			}).start();
		}
		// Returning false leaves the tap unconsumed, so other overlays can handle it too.
		return false;
	}

	// 运用google的api把经纬度转化为具体地点
	private String getAddressbyPoint() {
		// Uses the GlobalProperties coordinates as they are at call time. It returns the response
		// body as text, or null after any exception, and the finally block disconnects on both
		// paths.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(
					"http://maps.google.cn/maps/geo?output=json&hl=zh_cn&q="
							+ GlobalProperties.latitude + ","
							+ GlobalProperties.longitude);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			String result = KayouUtil.convertStreamToString(inputStream);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
