package cn.m4399.ad.api;

/**
 * The caller's callbacks for the lifecycle of a shown ad.
 */
public interface AdListener {

    void onAdImpressed();

    void onAdClicked();

    void onAdDismissed();

    void onAdHided(boolean canceledByClose);

    /**
     * message is readable text, already resolved from a resource.
     */
    void onAdError(String message);
}
