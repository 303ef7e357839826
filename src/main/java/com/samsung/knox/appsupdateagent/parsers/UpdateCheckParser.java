/*
 * Parses the update server's XML reply to an update check into a KnoxAppsUpdateInfo. parse hands
 * the stream to readAppInfo, which gathers the text of each element under <appInfo> into a map by
 * element name, and builds the result from that map. getParsedData returns the result of the last
 * successful parse. DownloadURLParser reuses readAppInfo for the download reply, so both replies
 * share one reading of the XML.
 */
package com.samsung.knox.appsupdateagent.parsers;

import android.util.Xml;

import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;
import com.samsung.knox.appsupdateagent.utils.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update server's answer to an update check:
 * &lt;result&gt;&lt;appInfo&gt;&lt;appId/&gt;&lt;resultCode/&gt;&lt;resultMsg/&gt;&lt;versionCode/&gt;&lt;versionName/&gt;&lt;/appInfo&gt;&lt;/result&gt;
 * resultCode 2: a newer build, 1: none newer, 0: unknown app.
 */
public class UpdateCheckParser {
    private static final String TAG = "KnoxAppsUpdateAgent - UpdateCheckParser";

    private KnoxAppsUpdateInfo mUpdateInfo = null;

    public boolean parse(InputStream in) {
        HashMap<String, String> appInfo = readAppInfo(in);
        // Malformed XML or a reply without <appInfo> returns false and leaves any result from an
        // earlier parse in place.
        if (appInfo == null)
            return false;
        // Elements missing from the reply come out of the map as null, as does an empty element,
        // which yields no TEXT event; a "none newer" reply without versionCode gives null version
        // fields.
        mUpdateInfo = new KnoxAppsUpdateInfo(appInfo.get("appId"), appInfo.get("resultCode"),
                appInfo.get("resultMsg"), appInfo.get("versionCode"), appInfo.get("versionName"),
                null, null, 1);
        return true;
    }

    public KnoxAppsUpdateInfo getParsedData() {
        return mUpdateInfo;
    }

    /*
     * readAppInfo()
     * the text of each element inside <appInfo>, by element name;
     * null if the XML is malformed or has no <appInfo>
     */
    static HashMap<String, String> readAppInfo(InputStream in) {
        HashMap<String, String> appInfo = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            String tag = null;
            int event;
            // tag holds the element whose text is being read, and END_TAG clears it so whitespace
            // between elements is not stored under the element just closed. A second <appInfo>
            // starts a fresh map, and a repeated element name overwrites the earlier text.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("appInfo".equals(tag))
                        appInfo = new HashMap<String, String>();
                } else if (event == XmlPullParser.TEXT && appInfo != null && tag != null) {
                    appInfo.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            Logger.write(TAG, "readAppInfo:Excp: " + e.toString());
            return null;
        }
        return appInfo;
    }
}
