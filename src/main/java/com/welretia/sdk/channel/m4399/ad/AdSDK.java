/*
 * Wraps the mob4399 ad union SDK for banner, interstitial and rewarded video ads. initSDK must be
 * called first with an activity. It reads ad IDs and flags from SDKParams, sets the banner layout
 * and starts SDK init. When init succeeds, it marks ads enabled in WelretiaSDK and preloads one
 * interstitial and one video. Banners are loaded fresh on each showBanner call and added to the
 * activity's content view. Analytics events carry one shared parameter map naming the ad channel.
 */
package com.welretia.sdk.channel.m4399.ad;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.plugin.WelretiaAnalytics;
import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.AdUnionParams;
import com.mob4399.adunion.AdUnionRewardVideo;
import com.mob4399.adunion.AdUnionSDK;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.mob4399.adunion.listener.OnAuInitListener;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;
import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

import java.util.HashMap;
import java.util.Map;

public class AdSDK {

    private static final String TAG = "ApptuttiSDK4399";

    /**
     * Created on the first getInstance call and then reused.
     */
    private static AdSDK instance;
    private Activity context;
    /**
     * Listener from the latest showVideo call that found a video object; it receives both the
     * loaded and complete events.
     */
    private IAdsListener adsListener;
    private AdUnionRewardVideo adUnionVideo;
    /**
     * Set to null when loading fails. It is loaded only once after SDK init, so nothing here
     * reloads it after a show.
     */
    private AdUnionInterstitial adUnionInterstitial;
    private ViewGroup container;
    /**
     * One layout shared by every banner; initSDK fixes its gravity from bannerBottom.
     */
    private LayoutParams layoutParams;

    private String appId;
    private String bannerAdPosId;
    private String interstitialAdPosId;
    private String videoAdPosId;
    private boolean debug;
    private boolean bannerBottom;

    private Map<String, Object> eventParams;

    private AdSDK() {
    }

    public static AdSDK getInstance() {
        if (instance == null) {
            instance = new AdSDK();
        }
        return instance;
    }

    public void initSDK(Activity context, SDKParams sdkParams) {
        Log.d(TAG, "initSDK");

        this.context = context;
        // Banner views are added to this content root of the activity.
        this.container = (ViewGroup) context.findViewById(android.R.id.content);

        // The parameters are read before the layout is built, because bannerBottom chooses the
        // gravity below.
        parseSDKParams(sdkParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Example: M4399_AD_BANNER_BOTTOM true places banners at bottom center, and false places
        // them at top center.
        if (bannerBottom) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else {
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        initAD();
    }

    private void parseSDKParams(SDKParams sdkParams) {
        appId = sdkParams.getString("M4399_AD_APPID");
        bannerBottom = sdkParams.getBoolean("M4399_AD_BANNER_BOTTOM");
        bannerAdPosId = sdkParams.getString("M4399_AD_BANNER");
        interstitialAdPosId = sdkParams.getString("M4399_AD_INTERSTITIAL");
        videoAdPosId = sdkParams.getString("M4399_AD_VIDEO");
        debug = sdkParams.getBoolean("M4399_AD_DEBUG");
    }

    private void initAD() {
        Log.d(TAG, "initAD");

        Log.d(TAG, "4399广告SDK初始化中，appId: " + appId);

        // The event map is built before SDK init, so every analytics call from an ad callback
        // finds it set.
        initEventParams();

        AdUnionParams adUnionParams = new AdUnionParams.Builder(appId)
                .setDebug(debug)
                .build();
        // Ads are fetched only after init succeeds. On failure nothing loads, so the interstitial
        // and video show calls do nothing.
        AdUnionSDK.init(context, adUnionParams, new OnAuInitListener() {
            @Override
            public void onSucceed() {
                WelretiaSDK.getInstance().setAdsEnabled(true);
                fetchAd();
                Log.d(TAG, "4399广告SDK初始化成功");
            }

            @Override
            public void onFailed(String msg) {
                Log.e(TAG, "4399广告SDK初始化失败, " + msg);
            }
        });
    }

    private void initEventParams() {
        eventParams = new HashMap<>();
        eventParams.put("广告渠道", "4399game");
    }

    private void fetchAd() {
        loadInterstitial();
        loadVideo();
    }

    public void showBanner() {
        Log.i(TAG, "showBanner");

        // A new banner is requested on every call, and each loaded view is added to the container.
        AdUnionBanner adUnionBanner = new AdUnionBanner(context, bannerAdPosId, new OnAuBannerAdListener() {

            @Override
            public void onBannerLoaded(View view) {
                Log.d(TAG, "Banner广告加载完毕");
                // A view can have only one parent, and addView throws IllegalStateException
                // otherwise, so the view is detached from its current parent first.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view, layoutParams);
                WelretiaAnalytics.getInstance().event("横幅-展示", eventParams);
            }

            @Override
            public void onBannerFailed(String msg) {
                Log.w(TAG, "Banner广告加载失败, " + msg);
            }

            @Override
            public void onBannerClicked() {
                Log.d(TAG, "Banner广告被点击");
                WelretiaAnalytics.getInstance().event("横幅-点击", eventParams);
            }

            @Override
            public void onBannerClosed() {
                Log.d(TAG, "Banner广告被关闭");
            }

        });
        adUnionBanner.loadAd();
    }

    private void loadInterstitial() {
        Log.d(TAG, "loadInterstitial");

        // Created once after SDK init; its listener only logs and reports analytics.
        adUnionInterstitial = new AdUnionInterstitial(context, interstitialAdPosId, new OnAuInterstitialAdListener() {
            @Override
            public void onInterstitialLoaded() {
                Log.d(TAG, "插屏广告加载成功");
            }

            @Override
            public void onInterstitialLoadFailed(String msg) {
                Log.w(TAG, "插屏广告加载失败, " + msg);
                // Clearing the reference makes showInterstitial do nothing from then on.
                adUnionInterstitial = null;
            }

            @Override
            public void onInterstitialClicked() {
                Log.d(TAG, "插屏广告点击");
                WelretiaAnalytics.getInstance().event("插屏-点击", eventParams);
            }

            @Override
            public void onInterstitialClosed() {
                Log.d(TAG, "插屏广告关闭");
                // The interstitial show event is reported when the ad closes, not when it appears.
                WelretiaAnalytics.getInstance().event("插屏-展示", eventParams);
            }
        });
    }

    public void showInterstitial() {
        Log.i(TAG, "showInterstitial");
        // 展示插屏之前做一下非空判断
        if (adUnionInterstitial != null) {
            adUnionInterstitial.show();
        }
    }

    private void loadVideo() {
        Log.d(TAG, "loadVideo");
        // adsListener is read when each callback fires. The preload at init happens before any
        // showVideo call, so its loaded event reaches no listener.
        adUnionVideo = new AdUnionRewardVideo(context, videoAdPosId, new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                Log.d(TAG, "视频广告加载成功");
                if (adsListener != null) {
                    adsListener.onAdsLoaded();
                }
            }

            @Override
            public void onVideoAdShow() {
                Log.d(TAG, "视频广告展示成功");
                WelretiaAnalytics.getInstance().event("激励-展示", eventParams);
            }

            @Override
            public void onVideoAdFailed(String msg) {
                Log.w(TAG, "视频广告加载失败, " + msg);
            }

            @Override
            public void onVideoAdClicked() {
                Log.d(TAG, "视频广告点击");
                WelretiaAnalytics.getInstance().event("激励-点击", eventParams);
            }

            @Override
            public void onVideoAdClosed() {
                Log.d(TAG, "视频广告关闭");
            }

            @Override
            public void onVideoAdComplete() {
                Log.d(TAG, "视频广告播放完毕");
                // Only a full play calls onAdsComplete; closing before then sends nothing to the
                // caller.
                WelretiaAnalytics.getInstance().event("激励-完整播放", eventParams);
                if (adsListener != null) {
                    adsListener.onAdsComplete();
                }
            }
        });
    }

    public void showVideo(IAdsListener adsListener) {
        Log.i(TAG, "showVideo, adUnionVideo = " + adUnionVideo + ", adsListener = " + adsListener);
        // The listener is stored only when a video object exists. Otherwise the call does nothing
        // and the caller gets no callback.
        if (adUnionVideo != null) {
            this.adsListener = adsListener;
            adUnionVideo.show();
        }
    }

}
