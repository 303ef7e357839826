package com.samsung.knox.appsupdateagent.parsers;

import com.samsung.knox.appsupdateagent.data.DownloadInfo;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update server's answer to a download request: the update check's &lt;appInfo&gt;
 * elements and &lt;downloadURI/&gt;&lt;contentSize/&gt;&lt;productId/&gt;&lt;productName/&gt;&lt;signature/&gt;.
 * resultCode 1: a download is available, 0: none.
 */
public class DownloadURLParser {

    private DownloadInfo mDownloadInfo = null;

    /**
     * Returns false when the XML is malformed or has no appInfo element. mDownloadInfo is not
     * reset then, so getParsedData still returns the previous result.
     */
    public boolean parse(InputStream in) {
        HashMap<String, String> appInfo = UpdateCheckParser.readAppInfo(in);
        if (appInfo == null)
            return false;
        // Elements the answer lacks arrive here as null, because HashMap.get returns null for
        // absent keys.
        mDownloadInfo = new DownloadInfo(appInfo.get("appId"), appInfo.get("resultCode"),
                appInfo.get("resultMsg"), appInfo.get("versionCode"), appInfo.get("versionName"),
                appInfo.get("downloadURI"), appInfo.get("contentSize"), appInfo.get("productId"),
                appInfo.get("productName"), appInfo.get("signature"), null, null, 1);
        return true;
    }

    public DownloadInfo getParsedData() {
        return mDownloadInfo;
    }
}
