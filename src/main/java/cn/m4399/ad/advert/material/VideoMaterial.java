/*
 * Video ad material read from the "video" object of the material JSON. fillContent completes the
 * material. When duration, width or height is zero or negative, it reads those values from the
 * video on a background VideoMetaTask; otherwise it reports success at once. preloadVideo passes
 * the URL to VideoCache when preloading is enabled, and isPrepared needs both a positive duration
 * and a prepared cached player.
 */
package cn.m4399.ad.advert.material;

import android.os.AsyncTask;

import cn.m4399.ad.R;
import cn.m4399.ad.ad4399.natives.AbsNativeAd;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.videoplay.VideoMetaTask;

import org.json.JSONObject;

/**
 * 视频推广物料的属性定义，以及一些通用操作
 */
public abstract class VideoMaterial extends AdMaterial {

    protected static final int FLAG_CLOSABLE = 1;

    protected int mDuration;
    protected double mReward;
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected String mVideoUrl;
    protected boolean mCloseable;

    public VideoMaterial(JSONObject json) {
        super(json);
        // The constructor expects a "video" object. Numeric fields that are missing read as 0,
        // which makes fillContent parse the metadata.
        JSONObject video = json.optJSONObject("video");
        mVideoUrl = video.optString("url");
        mDuration = video.optInt("duration");
        mVideoWidth = video.optInt("width");
        mVideoHeight = video.optInt("height");
        mCloseable = video.optBoolean("closable");
    }

    protected final void preloadVideo() {
        if (AdManager.getInstance().isPreloadEnabled()) {
            VideoCache.preload(mVideoUrl);
        }
    }

    protected static void parseMedia(String videoUrl, final ResultCallback<AdMaterial> callback,
                                     final VideoMaterial video) {
        new VideoMetaTask() {
            @Override
            protected void onPostExecute(Integer[] result) {
                // The task must return exactly three values, in the order duration, width, height.
                // Any other result gives code 3 with the material still attached.
                if (null != result && result.length == 3) {
                    video.mDuration = result[0];
                    video.mVideoWidth = result[1];
                    video.mVideoHeight = result[2];
                    AdLogger.info("Video Material parsed success: %s", video);
                    // onPostExecute runs on the main thread, so the field writes and the callback
                    // both happen there.
                    callback.onResult(new Result<AdMaterial>(Result.OK, video));
                } else {
                    callback.onResult(new Result<AdMaterial>(3, false, R.string.m4399ad_error_parse_video_meta, video));
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
    }

    @Override
    public AbsNativeAd.NativeContent transform() {
        return new MobileAds.Native.Video(mVideoUrl, mVideoWidth, mVideoHeight, mDuration);
    }

    @Override
    public final MobileAds.Native.MaterialType getDescriptor() {
        return MobileAds.Native.MaterialType.Video;
    }

    @Override
    public void fillContent(final ResultCallback<AdMaterial> callback) {
        // 如果缺少视频的时长或宽高数据
        if (mDuration <= 0 || mVideoHeight <= 0 || mVideoWidth <= 0) {
            // For example, duration 15 with width 0 still takes this path, and all three values
            // are overwritten from the video.
            parseMedia(mVideoUrl, callback, this);
        } else {
            callback.onResult(new Result<AdMaterial>(Result.OK, this));
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public double getReward() {
        return mReward;
    }

    public boolean isClosable() {
        return mCloseable;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    @Override
    public final boolean isPrepared() {
        // Stays false until a positive duration is known, even if the cached player is already
        // prepared.
        return mDuration > 0 && VideoCache.isReady(mVideoUrl);
    }
}
