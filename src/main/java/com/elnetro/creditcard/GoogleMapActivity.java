/*
 * Shows a map centered on a coupon when the launching bundle carries its coordinates, or otherwise
 * on the stored current position, with a position overlay and an address line. While the activity
 * is alive it listens for location updates and writes them into GlobalProperties, and it removes
 * that listener in onDestroy.
 */
package com.elnetro.creditcard;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.elnetro.creditcard.map.PositionOverlay;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.SearchCoupon;

public class GoogleMapActivity extends MapActivity {
	private Button backBtn;
	private MapView mapView;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private MapController mapController;
	private GeoPoint couponPoint;
	private TextView addressText;
	/**
	 * Read from the extras; it chooses whether the address line shows the coupon's address or the
	 * current address.
	 */
	private boolean isCouponDetail;
	private String couponAddr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_from_around_bc);
		backBtn = (Button)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mapView = (MapView) findViewById(R.id.map_around_bc);
		mapView.setTraffic(false);
		mapView.setSatellite(false);
		mapView.setStreetView(false);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		Bundle bundle=this.getIntent().getExtras();
		SearchCoupon coupon = null;
		String cardName = null;
		if (bundle != null){
			coupon = (SearchCoupon)bundle.get("coupon");
			cardName = bundle.getString("cardName");
			isCouponDetail = bundle.getBoolean("isCouponDetail");
			couponAddr = bundle.getString("couponAddr");
			if(coupon != null && coupon.getLatitude() != null && coupon.getLongitude() != null){
				// GeoPoint takes integer microdegrees, e.g. 31.23 becomes 31230000.
				double latitude1 = Double.parseDouble(coupon.getLatitude()) * 1000000;
				double longitude1 = Double.parseDouble(coupon.getLongitude()) * 1000000;
				// intValue truncates toward zero, dropping any fraction of a microdegree.
				couponPoint = new GeoPoint(Double.valueOf(latitude1).intValue(), Double.valueOf(longitude1).intValue());
			  }
		}
		addressText = (TextView)findViewById(R.id.addres_tips);
		// If the chosen address is missing, the line is hidden instead of being left empty.
		if (isCouponDetail){
			if (couponAddr != null){
				addressText.setText(couponAddr);
			}
			else {
				addressText.setVisibility(View.GONE);
			}
		}
		else {
			if (GlobalProperties.nowAddress != null){
				addressText.setText(GlobalProperties.nowAddress);
			}
			else {
				addressText.setVisibility(View.GONE);
			}
		}
	
		// The overlay gets the screen width and the address view together with the coupon and card
		// name.
		mapView.getOverlays().add(new PositionOverlay(cardName,coupon,this,this.getWindowManager().getDefaultDisplay().getWidth(), addressText, isCouponDetail));
		mapController = mapView.getController();

		if (couponPoint != null){
			mapController.animateTo(couponPoint);
		}
		else {
			// Used when no coupon coordinates were passed, converted to microdegrees the same way.
			double latitude = GlobalProperties.latitude * 1000000;
			double longitude = GlobalProperties.longitude * 1000000;
			GeoPoint gpoint = new GeoPoint(Double.valueOf(latitude).intValue(), Double.valueOf(longitude).intValue());
			mapController.animateTo(gpoint);
		}
		mapController.setZoom(15);
		
		doStartRun();
	}
	

	private void doStartRun() {
		 String serviceName = Context.LOCATION_SERVICE; 
			locationManager = (LocationManager) this.getSystemService(serviceName);
	        Criteria criteria = new Criteria();  
			criteria.setAccuracy(Criteria.ACCURACY_FINE);  
			criteria.setAltitudeRequired(false);  
			criteria.setBearingRequired(false);  
			criteria.setCostAllowed(true);  
			criteria.setPowerRequirement(Criteria.POWER_HIGH);  
			
			// Only enabled providers are considered; if none matches the criteria, the network
			// provider is used.
			String provider = locationManager.getBestProvider(criteria, true);  
            if(provider == null) {
            	provider = LocationManager.NETWORK_PROVIDER;
            }
		    locationListener = new LocationListener() {  
	        public void onLocationChanged(Location location) {  
			    	// 更新当前经纬度  
			    	GlobalProperties.latitude = location.getLatitude();
			    	GlobalProperties.longitude = location.getLongitude();
		            // Only the stored coordinates and the view state change; the map is not moved
		            // to follow the new position.
		            if (mapView != null){ 
    		    		mapView.refreshDrawableState();
    		    	}
			         
	        	}  
	  
		        public void onProviderDisabled(String provider) {  
	            // Provider被disable时触发此函数，比如GPS被关闭  
		    	}  
		  
	        public void onProviderEnabled(String provider) {  
			         //  Provider被enable时触发此函数，比如GPS被打开  
			    	}  
		  
	        public void onStatusChanged(String provider, int status, Bundle extras) {  
			         // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数  
		    	}  
			 };
		 
		  // 绑定监听，有4个参数  
        // 参数1，设备：有GPS_PROVIDER和NETWORK_PROVIDER两种  
        // 参数2，位置信息更新周期，单位毫秒  
        // 参数3，位置变化最小距离：当位置距离变化超过此值时，将更新位置信息  
        // 参数4，监听   
        locationManager.requestLocationUpdates(provider, 60000, 30, locationListener);
		
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener here stops updates from reaching GlobalProperties after the screen
		// closes.
		if(locationManager != null && locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
	}

}
