package cn.m4399.ad.spi;

/**
 * Progress of one download. Finish codes: 0 success, 1 an end that is not a failure (the file is
 * already there), any other code a failure.
 */
public interface DownloadListener {
    void onStart();

    /**
     * Both are byte counts. The built-in downloader passes -1 as total when no length is known.
     */
    void onProgress(float total, float downloaded);

    void onFinished(int code);
}
