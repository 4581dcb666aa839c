/*
 * Shows a swipeable guide of seven images in a ViewFlipper, with a status image beneath it that
 * marks the current page. onCreate inflates one shared item layout seven times, sets a different
 * guide image in each and adds them to the flipper in order. A GestureOverlayView listener records
 * where each gesture starts horizontally. When the gesture ends, the listener flips backwards or
 * forwards if the finger travelled more than 120 pixels, and keeps the 1-based nowPage counter in
 * step with the flipper so the matching status image is shown.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class UserGuideActivity extends Activity {
	
	private LayoutInflater inflater;
	private ViewFlipper flipper;
	private View view1,view2,view3,view4,view5,view6,view7;
	private ImageView viewStatus;
	private Button btnBack;
	/**
	 * 1-based index of the page on screen, kept in the range 1 to 7. It must match the flipper's
	 * displayed child, because the status image is chosen from this counter rather than from the
	 * flipper.
	 */
	private int nowPage = 1;
	/**
	 * Status images in page order, where entry nowPage-1 belongs to the current page. The array
	 * therefore needs exactly as many entries as there are pages added to the flipper.
	 */
	private int[] viewStatusArray = new int[]{R.drawable.guide_view_status_1,R.drawable.guide_view_status_2,
			R.drawable.guide_view_status_3,R.drawable.guide_view_status_4,R.drawable.guide_view_status_5,
			R.drawable.guide_view_status_6,R.drawable.guide_view_status_7};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		flipper = (ViewFlipper) findViewById(R.id.body_view);
		viewStatus = (ImageView) findViewById(R.id.view_status_img);
		viewStatus.setImageResource(viewStatusArray[0]);
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		GestureOverlayView gOverlayView = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		gOverlayView.addOnGestureListener(new GesturesProcessor());
		
		// Each page is inflated with a null parent so that it can be added to the flipper below.
		// The seven blocks differ only in the image they set.
		view1 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view1Img = (ImageView) view1.findViewById(R.id.include_item_list_sku_img);
		view1Img.setImageResource(R.drawable.img_user_guide_1);
		
		view2 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view2Img = (ImageView) view2.findViewById(R.id.include_item_list_sku_img);
		view2Img.setImageResource(R.drawable.img_user_guide_2);
		
		view3 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view3Img = (ImageView) view3.findViewById(R.id.include_item_list_sku_img);
		view3Img.setImageResource(R.drawable.img_user_guide_3);
		
		view4 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view4Img = (ImageView) view4.findViewById(R.id.include_item_list_sku_img);
		view4Img.setImageResource(R.drawable.img_user_guide_4);
		
		view5 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view5Img = (ImageView) view5.findViewById(R.id.include_item_list_sku_img);
		view5Img.setImageResource(R.drawable.img_user_guide_5);
		
		view6 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view6Img = (ImageView) view6.findViewById(R.id.include_item_list_sku_img);
		view6Img.setImageResource(R.drawable.img_user_guide_6);
		
		view7 = inflater.inflate(R.layout.include_user_guide_item_view, null);
		ImageView view7Img = (ImageView) view7.findViewById(R.id.include_item_list_sku_img);
		view7Img.setImageResource(R.drawable.img_user_guide_7);
		
		// The order of these calls fixes the page order: child 0 is page 1, which is why the
		// status image starts at viewStatusArray[0].
		flipper.addView(view1);
        flipper.addView(view2);
        flipper.addView(view3);
        flipper.addView(view4);
        flipper.addView(view5);
        flipper.addView(view6);
        flipper.addView(view7);
	}
	
	private class GesturesProcessor implements OnGestureListener {
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			startX = event.getX();
        }
	
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        }

		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			float endX = event.getX();
			// A positive value means a rightward swipe and a negative one a leftward swipe. For
			// example, start 300 and end 100 gives -200, so the second branch runs and the next
			// page is shown, while any move of 120 pixels or less in either direction changes
			// nothing.
			float distanceX = endX - startX;
			
			if(distanceX > 120) {
				//显示前一张图
				flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
				// The flipper wraps from its first child to its last, so the counter wraps from 1
				// to 7 to stay aligned.
				flipper.showPrevious();
				
				if(nowPage == 1) {
					nowPage = 7;
				}else {
					nowPage--;
				}
				
				viewStatus.setImageResource(viewStatusArray[nowPage-1]);
			}else if(startX -endX > 120) {
				//显示下一张图
				flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));
				// Likewise showNext wraps from the last child to the first, and the counter is
				// reset from 7 to 1 to match.
				flipper.showNext();
				
				if(nowPage == 7) {
					nowPage = 1;
				}else {
					nowPage++;
				}
				
				viewStatus.setImageResource(viewStatusArray[nowPage-1]);
			} 
		}

		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }
    }
	
	/**
	 * Written by onGestureStarted and read by onGestureEnded, so each end point is measured
	 * against the start of the same gesture.
	 */
	private float startX;
}
