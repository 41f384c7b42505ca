// Stand-in for the host SDK's download listener.
package com.welretia.mdownload;

import java.io.File;

public interface DownloadListener {

    void onPrepare();

    void onComplete(String name, String path, File file);

    void onFailure(Throwable throwable);
}
