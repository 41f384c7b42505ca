/*
 * Holds one MPlayer per video URL in a static map so a video can be loaded before it is shown.
 * preload creates and loads a player only for a URL that is not already present, and isReady
 * reports whether that player is prepared. take hands the player to the caller and removes it, so
 * each preloaded player is taken at most once.
 */
package cn.m4399.ad.advert.material;

import android.widget.Toast;

import cn.m4399.ad.R;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.videoplay.MPlayerException;
import cn.m4399.ad.support.videoplay.MPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 预缓存的实例存放的仓库
 *
 */
public class VideoCache {

    private static final Map<String, MPlayer> players = new HashMap<>();

    static boolean isReady(String url) {
        return players.containsKey(url)
                && players.get(url) != null && players.get(url).isPrepared();
    }

    private static MPlayer createPlayer(String url) {
        MPlayer player = new MPlayer();

        try {
            player.load(url);
        } catch (MPlayerException e) {
            AdLogger.error("Play video error: %s", e.getMessage());
            Toast.makeText(AdContextHolder.getContext(), R.string.m4399ad_error_play_video, Toast.LENGTH_SHORT).show();
            // A player whose load throws is dropped after a toast, so preload stores nothing and a
            // later preload tries the URL again.
            player = null;
        }

        return player;
    }

    static void preload(String url) {
        if (!players.containsKey(url)) {
            MPlayer player = createPlayer(url);

            if (null != player) {
                players.put(url, player);
                AdLogger.info("Video preload start: %s", url);
            }
        }
    }

    /**
     * 取出并移除给定地址对应的播放器实例
     *
     * @param url 播放信息对应的视频播放 URL
     * @return 播放地址对应的控制器；预加载失败的播放器被释放，返回 null，由调用方重新准备
     */
    public static MPlayer take(String url) {
        MPlayer player = players.remove(url);
        // The player is removed from the map before this check, so a closed player leaves the
        // cache either way.
        if (player != null && player.isClosed()) {
            player.release();
            return null;
        }
        return player;
    }

    public static void clear() {
        // After this, isReady is false and take returns null for every URL until it is preloaded
        // again.
        players.clear();
    }
}
