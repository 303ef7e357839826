/*
 * Feeds the two XML parsers small in-memory replies: an update check reporting a newer build and
 * then none, a download reply with every field, and input that cannot yield an <appInfo>.
 */
package com.samsung.knox.appsupdateagent.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.knox.appsupdateagent.data.DownloadInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Wraps the given elements in the XML declaration, <result> and <appInfo>, the shape
     * readAppInfo reads.
     */
    private static InputStream xml(String appInfo) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><appInfo>"
                + appInfo + "</appInfo></result>").getBytes());
    }

    @Test
    public void updateCheckReadsNewerBuildAndNoneNewer() {
        UpdateCheckParser parser = new UpdateCheckParser();
        // resultCode 2 is a newer build; the text comes back as strings, unconverted.
        assertTrue(parser.parse(xml("<appId>a.b</appId><resultCode>2</resultCode><resultMsg>ok</resultMsg>"
                + "<versionCode>12010005</versionCode><versionName>1.2</versionName>")));
        KnoxAppsUpdateInfo info = parser.getParsedData();
        assertEquals("a.b", info.getAppId());
        assertEquals("2", info.getResultCode());
        assertEquals("12010005", info.getAppVersionCode());

        // The same parser is reused; this reply has no version elements, and only resultCode is
        // checked.
        assertTrue(parser.parse(xml("<appId>a.b</appId><resultCode>1</resultCode><resultMsg>no</resultMsg>")));
        assertEquals("1", parser.getParsedData().getResultCode());
    }

    @Test
    public void downloadReadsEveryField() {
        DownloadURLParser parser = new DownloadURLParser();
        // In the download reply, resultCode 1 means a download is available; contentSize and
        // signature are kept as raw text.
        assertTrue(parser.parse(xml("<appId>a.b</appId><resultCode>1</resultCode><resultMsg>ok</resultMsg>"
                + "<versionCode>7</versionCode><versionName>1</versionName><downloadURI>http://h/a.apk</downloadURI>"
                + "<contentSize>2048</contentSize><productId>9</productId><productName>A</productName>"
                + "<signature>12-3</signature>")));
        DownloadInfo info = parser.getParsedData();
        assertEquals("a.b", info.getAppId());
        assertEquals("1", info.getResultCode());
        assertEquals("7", info.getAppVersionCode());
        assertEquals("http://h/a.apk", info.getDownloadURI());
        assertEquals("2048", info.getContentSize());
        assertEquals("A", info.getProductName());
        assertEquals("12-3", info.getSignature());
    }

    @Test
    public void malformedXmlIsRejected() {
        // The unclosed <appId> ends with </result>, a mismatched end tag, so the pull parser
        // throws and parse returns false.
        assertFalse(new UpdateCheckParser().parse(new ByteArrayInputStream("<result><appInfo><appId>x</result>".getBytes())));
        // No <appInfo> is ever read, so parse returns false whether or not the parser throws.
        assertFalse(new DownloadURLParser().parse(new ByteArrayInputStream("not xml".getBytes())));
    }
}
