package cn.m4399.ad.advert;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.spi.Downloader;
import cn.m4399.ad.support.AdContextHolder;

import java.io.File;

/**
 * The SDK's settings and the hand-off of the ad being shown to the player activity.
 */
public class AdManager {

    /**
     * The instance is created lazily. Only getInstance is synchronized; the settings are not.
     */
    private static AdManager instance;

    private String apiUrl;
    private Downloader downloader;
    private AdListener listener;
    private AdEntry adEntry;
    private int orientation;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * @param apiUrl the ad server's address; material requests go to it, events to apiUrl/event
     */
    public void init(Context context, String apiUrl) {
        // The context holder is set before the url. Passing a null url leaves isInitialized false.
        AdContextHolder.init(context);
        this.apiUrl = apiUrl;
    }

    /**
     * @return true once init was given the ad server's address
     */
    public boolean isInitialized() {
        return apiUrl != null;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * @param downloader the caller's downloader for apk ads; null: the SDK's own
     */
    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    private Context context() {
        return AdContextHolder.getContext();
    }

    /**
     * This is null when there is no active network.
     */
    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * Videos are fetched ahead on Wi-Fi only.
     */
    public boolean isPreloadEnabled() {
        // With no network, both this and needConfirmNetwork are false.
        NetworkInfo network = activeNetwork();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A video is played on another network than Wi-Fi only when the user agrees.
     */
    public boolean needConfirmNetwork() {
        NetworkInfo network = activeNetwork();
        return network != null && network.getType() != ConnectivityManager.TYPE_WIFI;
    }

    public String getDownloadDir() {
        // The directory is made on every call, and the result is not checked.
        File dir = new File(context().getFilesDir(), "m4399ad");
        dir.mkdirs();
        return dir.getPath();
    }

    public String getPackageName() {
        return context().getPackageName();
    }

    public Point getScreenSize() {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getListener() {
        return listener;
    }

    public void prepare(AdMaterial material, AdArchetype archetype, boolean instant,
                        Class<? extends Fragment> fragmentType) {
        // There is only one entry at a time, and a later prepare replaces it.
        adEntry = new AdEntry(material, archetype, instant, fragmentType);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void reset() {
        adEntry = null;
    }

    public AdEntry getAdEntry() {
        return adEntry;
    }

    /**
     * Replaces the material of the ad being shown, once the player has loaded it instantly.
     */
    public void putMaterial(AdMaterial material) {
        // Throws NullPointerException when nothing is prepared or after reset.
        adEntry.material = material;
    }

    /**
     * The ad being shown: what ActivityVideoAd.show prepared for the player activity.
     */
    public static class AdEntry {
        /**
         * This is not final because putMaterial replaces it.
         */
        public AdMaterial material;
        public final AdArchetype archetype;
        public final boolean instant;
        public final Class<? extends Fragment> fragmentType;

        AdEntry(AdMaterial material, AdArchetype archetype, boolean instant, Class<? extends Fragment> fragmentType) {
            this.material = material;
            this.archetype = archetype;
            this.instant = instant;
            this.fragmentType = fragmentType;
        }
    }
}
