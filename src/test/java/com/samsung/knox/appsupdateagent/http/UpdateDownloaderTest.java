/*
 * Runs UpdateDownloader directly on the owner package's DownloadInfo, taken from the service's
 * final update list after start. The result callback is stored in mResult and progress is ignored.
 * The test checks a local file that is too long and a malformed appId.
 */
package com.samsung.knox.appsupdateagent.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.data.DownloadInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class UpdateDownloaderTest extends AgentTest {
    private DownloadInfo mResult;

    private void download(DownloadInfo info) {
        new UpdateDownloader(result -> mResult = result, bytes -> { }, os.app).execute(info);
    }

    @Test
    public void largerLocalFileIsDownloadedAgainInFullAndBadAppIdRejected() throws Exception {
        start();
        DownloadInfo info = os.service().getFinalKnoxAppUpdateList().stream()
                .filter(d -> d.getAppId().equals(OWNER_PKG)).findFirst().get();
        byte[] apk = Files.readAllBytes(os.server.apk(OWNER_PKG).toPath());
        File local = new File(os.app.getFilesDir(), OWNER_PKG + ".apk");
        // A local file 10 bytes longer than the server's APK cannot be a prefix of it.
        Files.write(local.toPath(), new byte[apk.length + 10]);

        download(info);
        // Code 0 with bytes equal to the server's APK and no Range header: the whole file was
        // fetched again and overwrote the longer one.
        assertEquals(0, mResult.getHttpResponseCode());
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        assertFalse(asked().contains("Range"));

        // An appId with "../" is refused with code 1 and an "Invalid appId" message.
        info.setAppId("../" + OWNER_PKG);
        download(info);
        assertEquals(1, mResult.getHttpResponseCode());
        assertTrue(mResult.getHttpResponseMsg().startsWith("Invalid appId"));
    }
}
