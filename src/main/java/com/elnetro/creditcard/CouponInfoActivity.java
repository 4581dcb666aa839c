/*
 * Shows one coupon merchant's details and lets the user favorite, rate, share, call or map it.
 * onCreate reads the coupon id and an optional search result from the intent extras, wires the
 * buttons and starts run() on a background thread. run() and each later network task post an
 * integer code to the shared handler, which updates the views on the UI thread. The isLoadData
 * flag is set while a request is in flight, and most click handlers ignore taps until the handler
 * clears it. The footer buttons only get listeners once the load succeeds, because their actions
 * read the loaded results.
 */
package com.elnetro.creditcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.creditcard.model.Coupon;
import com.elnetro.creditcard.model.CouponDetail;
import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.model.OtherShop;
import com.elnetro.creditcard.model.SearchCoupon;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.KayouJsonUtil;
import com.elnetro.creditcard.util.KayouUtil;
import com.elnetro.creditcard.util.OAuthConstant;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import weibo4android.Weibo;
import weibo4android.http.RequestToken;

public class CouponInfoActivity extends BaseActivity implements Runnable {

    /**
     * Server id of the merchant to load, taken from the "couponId" extra and reused as the id in
     * the favorite, view-count and rate requests.
     */
    private String couponId;
    /**
     * Stays null until the load succeeds, so the call button does nothing before then; after that
     * it may still hold several numbers joined by commas.
     */
    private String phoneNum;
    /**
     * Optional search-result entry passed in the extras; when absent, the address click builds one
     * from the loaded shop so the map screen always receives a coupon.
     */
    private SearchCoupon coupon;

    private TextView couponContent;
    private LinearLayout otherShopsLayout;
    private Button telBtn;
    private Button addressBtn;
    private Button backBtn;
    private Button favoriteBtn;
    private Button footerBtn1;
    private Button footerBtn2;
    private Button footerBtn3;
    private Button footerBtn4;
    private ProgressBar progressBar;
    /**
     * Busy flag: true while a request runs and the progress bar shows. Every handler message
     * clears it, so it always ends a background task.
     */
    private boolean isLoadData;
    
    /**
     * Parsed response of the merchant request, written on the worker thread in run() and read on
     * the UI thread only after message 1 arrives.
     */
    private CouponDetail results;
    
    private LayoutInflater inflater;
    private SharedPreferences settings; 
    private Weibo weibo;
    
    private View dialogCouponRateView;
    /**
     * Star count picked in the rating dialog, from 1 to 5. Each dialog resets it to 0, and 0 is
     * what gets sent if the user confirms without tapping a star.
     */
    private int rateScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_info);
        
        // Stored preferences, read later for the saved Weibo access token and secret.
        settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Bundle bundle = this.getIntent().getExtras();
        // The extra is optional: with no "coupon" extra the field stays null, and the picture and
        // map code fall back to the loaded shop data.
        Serializable couponObj = bundle.getSerializable("coupon");
        if (couponObj != null) {
            coupon = (SearchCoupon) couponObj;
        }
        couponId = bundle.getString("couponId");
        
        couponContent = (TextView) findViewById(R.id.include_item_list_coupon_text);
        otherShopsLayout = (LinearLayout) findViewById(R.id.other_shops_layout);
        telBtn = (Button) findViewById(R.id.btn_tel);
        addressBtn = (Button) findViewById(R.id.btn_address);
        favoriteBtn = (Button) findViewById(R.id.btn_favorite);
        backBtn = (Button) findViewById(R.id.btn_back);
        footerBtn1 = (Button) findViewById(R.id.coupon_info_btn_1);
        footerBtn2 = (Button) findViewById(R.id.coupon_info_btn_2);
        footerBtn3 = (Button) findViewById(R.id.coupon_info_btn_3);
        footerBtn4 = (Button) findViewById(R.id.coupon_info_btn_4);

        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Leaving is blocked while a request is running, so the handler never updates a
                // finished screen from this path.
                if (!isLoadData) {
                    finish();
                }
            }
        });
        
        // When the caller says the coupon is already favorited, the button is hidden and never
        // gets a listener.
        boolean isFavorite = bundle.getBoolean("isFavorite", false);
        if (isFavorite) {
            favoriteBtn.setVisibility(View.GONE);
        } else {
            favoriteBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (!isLoadData) {
                        new AlertDialog.Builder(CouponInfoActivity.this)
                        .setTitle("提示")
                        .setMessage("您确定收藏该优惠商家！")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The request is not started here; message 3 tells the handler to
                                // show progress and run doFavoriteCoupon on a new thread.
                                handler.sendEmptyMessage(3);
                            }
                        }).show();
                    }
                }
            });
        }

        addressBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // results stays null after a failed load, and then there is no shop to map.
                if (!isLoadData && results != null) {
                    if (!checkGoogleMapSupport()) {
                        Toast.makeText(getApplicationContext(), "您的设备不支持该功能", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        
                        // Built only once: after the first tap the field is reused, so later taps
                        // skip this block.
                        if (coupon == null) {
                            coupon = new SearchCoupon();
                            coupon.setTitle(results.getShop().getTitle());
                            coupon.setLatitude(results.getShop().getLatitude());
                            coupon.setLongitude(results.getShop().getLongitude());
                        }
                        
                        // A missing, zero or negative latitude or longitude is taken to mean the
                        // shop has no location, so the map is not opened.
                        if (TextUtils.isEmpty(coupon.getLatitude()) || TextUtils.isEmpty(coupon.getLongitude())
                                || Double.parseDouble(coupon.getLatitude()) <= 0.0 
                                || Double.parseDouble(coupon.getLongitude()) <= 0.0) {
                            Toast.makeText(getApplicationContext(), "获取不到商户的位置，无法使用地图功能", Toast.LENGTH_SHORT).show();
                        } else {
                            bundle.putSerializable("coupon", coupon);
                            // The card name comes from the first coupon's tags, so a non-empty
                            // coupon list is assumed here.
                            bundle.putString("cardName", results.getCouponList().get(0).getTags());
                            bundle.putBoolean("isCouponDetail", true);
                            bundle.putString("couponAddr", results.getShop().getAddress());
                            
                            Intent mIntent = new Intent(getApplicationContext(), GoogleMapActivity.class)
                                    .putExtras(bundle);
                            startActivity(mIntent);
                        }
                    }
                }
            }
        });
        
        telBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!isLoadData) {
                    // A device with no SIM is refused first, so the number is never offered
                    // without one.
                    if (!isSimCardExist()) {
                        Toast.makeText(getApplicationContext(), "您的设备不支持拨打电话服务", Toast.LENGTH_SHORT).show();
                    } else if (phoneNum != null && !phoneNum.equals("")) {
                        String callPhone = phoneNum;
                        // Only the part before the first comma is dialed. For example,
                        // "0755-1111,0755-2222" becomes "0755-1111".
                        if (phoneNum.indexOf(",")>=0) {
                            callPhone = phoneNum.substring(0,phoneNum.indexOf(","));
                        }
                        
                        new AlertDialog.Builder(CouponInfoActivity.this)
                        .setTitle("提示")
                        .setMessage("电话：" + callPhone)
                        .setPositiveButton("拨打电话",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The number is cut again rather than captured from the outer
                                // variable, because phoneNum is a field and is read at the time
                                // the dialog button is pressed.
                                String callPhone = phoneNum;
                                if (phoneNum.indexOf(",")>=0) {
                                    callPhone = phoneNum.substring(0,phoneNum.indexOf(","));
                                }
                                // ACTION_CALL dials straight away, without a dialer screen in
                                // between; the confirmation dialog is the only prompt.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callPhone));
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", null).show(); 
                    }
                }
            }
        });
        
        // The busy flag goes up before the thread starts, so a quick tap on back cannot finish the
        // activity before the first response arrives.
        progressBar.setVisibility(View.VISIBLE);
        isLoadData = true;
        // The activity is its own Runnable, so this thread runs run() below.
        Thread thread = new Thread(CouponInfoActivity.this);
        thread.start();
    }

    /**
     * Receives every result code from the worker threads: -1 failure, 1 merchant loaded, 2
     * favorite saved, 3 start a favorite request, 4 rating saved, 5 share posted, 6 Weibo request
     * token ready.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs for every code, so each background task ends the busy state even on failure;
            // code 3 sets it again right away.
            progressBar.setVisibility(View.GONE);
            isLoadData = false;
            
            if (msg.what == -1) {
                Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                // 收藏
                if (results.isFavorite()) {
                    // A merchant that the server already reports as a favorite gets its favorite
                    // button greyed out and disabled.
                    favoriteBtn.setEnabled(false);
                    favoriteBtn.setBackgroundResource(R.drawable.btn_favorite_disabled);
                }
                
                // Each coupon contributes its tags, description and expiry time, a line each.
                StringBuffer sb = new StringBuffer();
                for (Coupon coupon : results.getCouponList()) {
                    sb.append(coupon.getTags()).append("\n");
                    sb.append(coupon.getDescription()).append("\n");
                    sb.append("过期时间：" + coupon.getExpireTime()).append("\n");
                }

                couponContent.setText(sb.toString());

                // 电话
                phoneNum = results.getShop().getPhone();
                if (phoneNum != null && !phoneNum.equals("")) {
                    telBtn.setText(phoneNum);
                } else {
                    telBtn.setText("无");
                }

                String addr = results.getShop().getAddress();
                if (addr != null && !addr.equals("")) {
                    addressBtn.setText(addr);
                } else {
                    addressBtn.setText("无");
                }
                
                ArrayList<OtherShop> otherShopList = results.getOtherShopsList(); 
                // With no other branches the whole section is hidden rather than left empty.
                if (otherShopList.size()>0) {
                    int i = 0;
                    for (OtherShop os : otherShopList) {
                        View tmpView = inflater.inflate(R.layout.include_coupon_info_item_list, null);
                        Button viewTitle = (Button) tmpView.findViewById(R.id.include_item_list_title);
                        viewTitle.setText(os.getTitle());
                        viewTitle.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                // The row's tag holds its list index as an Integer; it is read
                                // back through toString and parseInt to find the branch id, and a
                                // new copy of this screen opens for that branch.
                                bundle.putString("couponId", results.getOtherShopsList().get(Integer.parseInt(v.getTag().toString())).getId());
                                startActivity(new Intent(getApplicationContext(), CouponInfoActivity.class).putExtras(bundle));
                            }
                        });
                    
                        // The index is incremented before the check below, so the test is true
                        // only on the last row. With three branches the tags are 0, 1 and 2, and
                        // only the third row hides its bottom divider.
                        viewTitle.setTag(i++);
                        if (i==otherShopList.size()) {
                            ImageView tmpImgView = (ImageView) tmpView.findViewById(R.id.include_item_bottom_line);
                            tmpImgView.setVisibility(View.INVISIBLE);
                        }
                        otherShopsLayout.addView(tmpView);
                    }
                } else {
                    otherShopsLayout.setVisibility(View.GONE);
                }
                
                // SMS needs a SIM, like the call button; email and rating do not check for one.
                footerBtn1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (!isLoadData) {
                            if (!isSimCardExist()) {
                                Toast.makeText(getApplicationContext(), "您的设备不支持短信服务", Toast.LENGTH_SHORT).show();
                            } else {
                                doSendSMS();
                            }
                        }
                    }
                });
                
                footerBtn2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (!isLoadData) {
                            doSendEmail();
                        }
                    }
                });
                
                footerBtn3.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (!isLoadData) {
                            showCouponRateDialog();
                        }
                    }
                });
                
                footerBtn4.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (!isLoadData) {
                            new AlertDialog.Builder(CouponInfoActivity.this)
                            .setTitle("提示")
                            .setMessage("确定分享优惠信息到新浪微博吗?")
                            .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sharing runs on its own thread, because both posting and
                                    // fetching a request token make network calls.
                                    isLoadData = true;
                                    progressBar.setVisibility(View.VISIBLE);
                                    new Thread(new Runnable() {
                                        public void run() {
                                            shareToSinaWeibo();
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton("取消", null).show();
                        }
                    }
                });
                
                TextView name = (TextView) findViewById(R.id.include_item_list_title);
                name.setText(results.getShop().getTitle());

                ImageView rankImg = (ImageView) findViewById(R.id.include_item_list_rank_img);
                // The rank icon is ratenums divided by rates, and only whole results from 1 to 5
                // get their own icon. For example, 12 and 3 give 4.0 and the fourth icon, while 7
                // and 2 give 3.5, which falls back to the first icon, as do missing values and a
                // rates value of zero or below.
                if (results.getRatenums() != null 
                        && results.getRates() != null
                        && Double.parseDouble(results.getRates())>0) {
                    double rank = Double.parseDouble(results.getRatenums()) / Double.parseDouble(results.getRates());
                
                    if (rank == 1) {
                        rankImg.setImageResource(R.drawable.rank_num_1);
                    } else if (rank == 2) {
                        rankImg.setImageResource(R.drawable.rank_num_2);
                    } else if (rank == 3) {
                        rankImg.setImageResource(R.drawable.rank_num_3);
                    } else if (rank == 4) {
                        rankImg.setImageResource(R.drawable.rank_num_4);
                    } else if (rank == 5) {
                        rankImg.setImageResource(R.drawable.rank_num_5);
                    } else {
                        rankImg.setImageResource(R.drawable.rank_num_1);
                    }
                } else {
                    rankImg.setImageResource(R.drawable.rank_num_1);
                }

                TextView expire = (TextView) findViewById(R.id.include_item_list_text);
                // Under the title, the first coupon's expiry date is shown.
                expire.setText(results.getCouponList().get(0).getExpireTime());

                // The picture source is picked in this order: a shared global image if set, else
                // the coupon's picture URL with the trade's default image as fallback, else the
                // trade default alone, else the generic default when no coupon was passed in.
                if (GlobalProperties.itemImg != null) {
                    aq.id(R.id.include_item_list_sku_img).image(GlobalProperties.itemImg);
                } else if (coupon != null) {
                    Bitmap cache = aq.getCachedImage(getdefaultImg(coupon.getTrade()));
                    if (coupon.getPicUrl() != null && !coupon.getPicUrl().equals("")) {
                        aq.id(R.id.include_item_list_sku_img).image(coupon.getPicUrl(), 
                                true, true, 0, getdefaultImg(coupon.getTrade()), cache, 0);
                    } else {
                        aq.id(R.id.include_item_list_sku_img).image(cache);  
                    }
                } else {
                    aq.id(R.id.include_item_list_sku_img).image(getdefaultImg(null));
                }
              
                // 记录访问一次次数
                new Thread(new Runnable() {
                    public void run() {
                        doVisitCouponView();
                    }
                }).start();
            } else if (msg.what == 2) {
                // Sent after the favorite request returns, whatever the parsed reply said; only an
                // IOException gives the -1 toast instead.
                favoriteBtn.setEnabled(false);
                favoriteBtn.setBackgroundResource(R.drawable.btn_favorite_disabled);
                Toast.makeText(getApplicationContext(), "优惠券收藏成功～", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                isLoadData = true;
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    public void run() {
                        doFavoriteCoupon();
                    }
                }).start();
            } else if (msg.what == 4) {
                Toast.makeText(getApplicationContext(), "评分添加成功～", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 5) {
                Toast.makeText(getApplicationContext(), "优惠信息分享成功～", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 6) {
                // Records a shared value of 3 before the web view opens for authorization.
                GlobalProperties.oauthBackView = 3;
                RequestToken requestToken = (RequestToken) msg.obj;
                // The request token is kept in the shared OAuthConstant instance, so it is still
                // there after this activity hands control to the web view.
                OAuthConstant.getInstance().setRequestToken(requestToken);
                
                // The "&display=mobile" parameter is added to the authentication URL before it is
                // passed on as the "webLink" extra.
                Uri uri = Uri.parse(requestToken.getAuthenticationURL() + "&display=mobile");
                
                Bundle bundle = new Bundle();
                bundle.putString("webLink", uri.toString());
                startActivity(new Intent(getApplicationContext(), WebViewActivity.class).putExtras(bundle));
            }
        }
    };

    /**
     * Runs on the background thread started in onCreate. It asks the "company/get" endpoint for
     * the merchant with the current user id and coupon id. A null parse result and an IOException
     * both end as code -1; only a parsed result gives code 1.
     */
    public void run() {
        try {
            HashMap<String, String> apiParam = new HashMap<String, String>();
            apiParam.put("uid", GlobalProperties.userId);
            apiParam.put("id", couponId);
            String str = KayouUtil.getApiItemsResponse(apiParam, "company/get");
            // The field is assigned before the message is sent, so the handler sees the parsed
            // results when it gets code 1.
            results = KayouJsonUtil.parseCompanyGet(str);
            
            if (results == null) {
                handler.sendEmptyMessage(-1);
            } else{
                handler.sendEmptyMessage(1);
            }   
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        }
    }
    
    /**
     * Runs on a worker thread started by code 3. It posts the user and coupon ids to
     * "coupon/favorite" and answers with code 2, or with -1 on an IOException.
     */
    private void doFavoriteCoupon() {
        try {
            HashMap<String, String> apiParam = new HashMap<String, String>();
            apiParam.put("uid", GlobalProperties.userId);
            apiParam.put("couponid", couponId);
            String str = KayouUtil.getApiItemsResponse(apiParam, "coupon/favorite");
            KayouJsonUtil.parseCouponFavorite(str);

            handler.sendEmptyMessage(2); 
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        }
    }
    
    
    /**
     * Sends only the coupon id, without the user id, to the view-count endpoint. The reply is
     * ignored and failures are only printed.
     */
    private void doVisitCouponView() {
        try {
            HashMap<String, String> apiParam = new HashMap<String, String>();
            apiParam.put("couponid", couponId);
            KayouUtil.getApiItemsResponse(apiParam, "coupon/view");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
 
    /**
     * Builds a fresh rating view each time, so stars from an earlier dialog never carry over.
     * Tapping star n lights stars 1 to n, greys the rest and sets rateScore to n. Confirming sends
     * it through doCouponRate.
     */
    private void showCouponRateDialog() {
        dialogCouponRateView = inflater.inflate(R.layout.dialog_coupon_rate_view, null);
        rateScore = 0;

        final ImageView rateImg1 = (ImageView) dialogCouponRateView.findViewById(R.id.rate_bar_1);
        final ImageView rateImg2 = (ImageView) dialogCouponRateView.findViewById(R.id.rate_bar_2);
        final ImageView rateImg3 = (ImageView) dialogCouponRateView.findViewById(R.id.rate_bar_3);
        final ImageView rateImg4 = (ImageView) dialogCouponRateView.findViewById(R.id.rate_bar_4);
        final ImageView rateImg5 = (ImageView) dialogCouponRateView.findViewById(R.id.rate_bar_5);
        
        // Each listener repaints all five stars rather than only the changed ones, so picking a
        // lower score after a higher one clears the extra stars.
        rateImg1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateImg1.setBackgroundResource(R.drawable.star_focus);
                rateImg2.setBackgroundResource(R.drawable.star);
                rateImg3.setBackgroundResource(R.drawable.star);
                rateImg4.setBackgroundResource(R.drawable.star);
                rateImg5.setBackgroundResource(R.drawable.star);
                rateScore = 1;
            }
        });
        
        rateImg2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateImg1.setBackgroundResource(R.drawable.star_focus);
                rateImg2.setBackgroundResource(R.drawable.star_focus);
                rateImg3.setBackgroundResource(R.drawable.star);
                rateImg4.setBackgroundResource(R.drawable.star);
                rateImg5.setBackgroundResource(R.drawable.star);
                rateScore = 2;
            }
        });
        
        rateImg3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateImg1.setBackgroundResource(R.drawable.star_focus);
                rateImg2.setBackgroundResource(R.drawable.star_focus);
                rateImg3.setBackgroundResource(R.drawable.star_focus);
                rateImg4.setBackgroundResource(R.drawable.star);
                rateImg5.setBackgroundResource(R.drawable.star);
                rateScore = 3;
            }
        });
        
        rateImg4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateImg1.setBackgroundResource(R.drawable.star_focus);
                rateImg2.setBackgroundResource(R.drawable.star_focus);
                rateImg3.setBackgroundResource(R.drawable.star_focus);
                rateImg4.setBackgroundResource(R.drawable.star_focus);
                rateImg5.setBackgroundResource(R.drawable.star);
                rateScore = 4;
            }
        });
        
        rateImg5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rateImg1.setBackgroundResource(R.drawable.star_focus);
                rateImg2.setBackgroundResource(R.drawable.star_focus);
                rateImg3.setBackgroundResource(R.drawable.star_focus);
                rateImg4.setBackgroundResource(R.drawable.star_focus);
                rateImg5.setBackgroundResource(R.drawable.star_focus);
                rateScore = 5;
            }
        });
        
        AlertDialog.Builder filterBuilder = new AlertDialog.Builder(this);
        filterBuilder.setTitle("评分");
        filterBuilder.setView(dialogCouponRateView);  
        filterBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {      
            public void onClick(DialogInterface dialog, int whichButton) {  
                // The dialog closes at once, and the progress bar shows until code 4 or -1 comes
                // back.
                progressBar.setVisibility(View.VISIBLE);
                isLoadData = true;
                new Thread(new Runnable() {
                    public void run() {
                        doCouponRate();
                    }
                }).start();
            }  
        });  
        filterBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {      
            public void onClick(DialogInterface dialog, int whichButton) {  

            }  
        });
        filterBuilder.show();
    }

    /**
     * Posts the coupon id, user id and the chosen score to "coupon/rate", answering with code 4 on
     * success and -1 on an IOException.
     */
    private void doCouponRate() {
        try {
            HashMap<String, String> apiParam = new HashMap<String, String>();
            apiParam.put("couponid", couponId);
            apiParam.put("uid", GlobalProperties.userId);
            // Sends whatever score the dialog left, which may be 0 if no star was tapped.
            apiParam.put("rate", String.valueOf(rateScore));
            KayouUtil.getApiItemsResponse(apiParam, "coupon/rate");
            handler.sendEmptyMessage(4);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        }
    }
    
    /**
     * Runs on a worker thread. With saved credentials it posts a status about the first coupon's
     * card at this shop, otherwise it fetches a request token for the authorization flow. Any
     * exception, not only I/O, becomes code -1.
     */
    private void shareToSinaWeibo() {
        // The consumer key and secret are set as system properties before the Weibo client is
        // created below.
        System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
        System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
        
        try {
            weibo = new Weibo();
        
            String access_token = settings.getString("accessToken", null);
            String token_secret = settings.getString("tokenSecret", null);
            // Both stored token parts must be present to post directly. Otherwise the request token
            // is fetched here, off the UI thread, and message 6 hands it to the UI thread to start
            // the authorization flow; a failure to get it is reported as -1.
            if (access_token != null && token_secret != null) {
                weibo.setToken(access_token, token_secret);
                // The status text uses the shop title, the first coupon's tags and the shop
                // address from the loaded results.
                weibo.updateStatus("在" + results.getShop().getTitle() + "，刷" 
                        + results.getCouponList().get(0).getTags() + "信用卡，享受更多优惠。" 
                        + "地址：" + results.getShop().getAddress() + "。"
                        + "信息来源：信用卡优惠助手。下载地址：http://download.example/");
                handler.sendEmptyMessage(5);
            } else {
                handler.sendMessage(handler.obtainMessage(6, weibo.getOAuthRequestToken(KayouConstants.CALLBACK_URL)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-1);
        }
    }
    
    private void doSendSMS() {
        // "smsto:" with no number opens the messaging app with the recipient left for the user to
        // fill in.
        Uri smsToUri = Uri.parse("smsto:");

        Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        // Reads the first coupon's tags, so it assumes the loaded coupon list is not empty; it is
        // reached only after a successful load.
        String smsMsg = "在" + results.getShop().getTitle() + "店刷" + results.getCouponList().get(0).getTags() 
                + "卡即可享受刷卡折扣，更多优惠尽在信用卡优惠助手!"
                + "下载软件：http://download.example ";
        
        mIntent.putExtra("sms_body", smsMsg);
        startActivity(mIntent);
    }
    
    private void doSendEmail() {
        // Email is offered only when an account can be found on the device; a null result shows a
        // toast asking the user to set one up.
        String gAccount = KayouUtil.getGmail(getApplicationContext());
        if(gAccount==null) {
            Toast.makeText(getApplicationContext(), "请先设置邮箱账户并开启邮箱功能", Toast.LENGTH_SHORT).show();
        } else {
            Intent email = new Intent(Intent.ACTION_SEND);
            // The generic binary type together with the chooser below lets the user pick any app
            // that accepts ACTION_SEND. Recipient and subject are left empty.
            email.setType("application/octet-stream");
        
            String emailMsg = "在" + results.getShop().getTitle() + "店刷" + results.getCouponList().get(0).getTags() 
                    + "卡即可享受刷卡折扣，更多优惠尽在信用卡优惠助手!"
                    + "下载软件：http://download.example ";

            email.putExtra(Intent.EXTRA_EMAIL, "");
            email.putExtra(Intent.EXTRA_SUBJECT, "");
            email.putExtra(Intent.EXTRA_TEXT, emailMsg);
       
            startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
        }
    }
    
    /**
     * Only SIM_STATE_ABSENT counts as no SIM. Every other state, including unknown or locked,
     * returns true.
     */
    private boolean isSimCardExist() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = mTelephonyManager.getSimState();
        boolean result = true;
        switch(simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
        }
        return result;
    }

    /**
     * Maps a trade category name to one of seven category placeholder images. Null, empty or
     * unknown names all give default_img_0.
     */
    private int getdefaultImg(String trade) {
        int resourceId = R.drawable.default_img_0;
        
        if (trade == null || trade.equals("")) {
            resourceId = R.drawable.default_img_0;
        } else {
            if (trade.equals("餐饮美食")) {
                resourceId = R.drawable.default_img_1;
            } else if (trade.equals("旅游住宿")) {
                resourceId = R.drawable.default_img_2;
            } else if (trade.equals("美容健身")) {
                resourceId = R.drawable.default_img_3;
            } else if (trade.equals("生活服务")) {
                resourceId = R.drawable.default_img_4;
            } else if (trade.equals("时尚购物")) {
                resourceId = R.drawable.default_img_5;
            } else if (trade.equals("休闲娱乐")) {
                resourceId = R.drawable.default_img_6;
            } else if (trade.equals("医疗教育")) {
                resourceId = R.drawable.default_img_7;
            } else {
                resourceId = R.drawable.default_img_0;
            } 
        }
        return resourceId;
    }
    
    /**
     * Reports support by loading the maps library's MapActivity class by name. If the class cannot
     * be loaded, the exception is caught and false is returned, so the address button shows its
     * "not supported" toast.
     */
    public boolean checkGoogleMapSupport() {
        boolean hasSupport = true;
        try {
            Class.forName("com.google.android.maps.MapActivity");
        } catch (Exception e) {
            hasSupport = false;
            e.printStackTrace();
        }
        return hasSupport;
    }
    
}
