/*
 * Tests Utils' version comparison, carrier checks, build-change check and byte formatting on
 * Robolectric's application and system properties. The version cases are run through checkVersion
 * with an update code and an installed code built by the newer helper.
 */
package com.samsung.knox.appsupdateagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.samsung.knox.appsupdateagent.data.KnoxAppsPackageInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * True when checkVersion takes updateCode as newer than the installed currentCode.
     */
    private boolean newer(String updateCode, String currentCode) {
        KnoxAppsUpdateInfo update = new KnoxAppsUpdateInfo();
        update.setAppVersionCode(updateCode);
        return Utils.checkVersion(new KnoxAppsPackageInfo("p", currentCode, null, update, null, 1), mContext);
    }

    @Test
    public void checkVersionComparesKcfMajorAndMinorOfPaddedCodes() {
        // Leading zeros do not count: "0012010000" equals "12010000", and 12010005 beats 12010000
        // only through its last digits.
        assertTrue("padded, minor newer", newer("12010005", "12010000"));
        assertFalse("same code", newer("12010000", "0012010000"));
        // 111010007 is larger as a number, but it is still not taken as newer.
        assertFalse("KCF digits below kcf_jar_version", newer("111010007", "12010000"));
        assertTrue("major newer", newer("0012020000", "0012010009"));
        assertFalse("major older", newer("0012000009", "0012010000"));
        assertFalse("minor older", newer("0012010001", "0012010002"));
        // An update code with more digits counts as newer, even though its last eight digits are
        // the same.
        assertTrue("a longer update code is taken as newer", newer("10012010000", "12010000"));
    }

    @Test
    public void carrierChecksReadTheSalesCodePropertiesInOrder() {
        // Each override is left in place, so the later checks show precedence: ro.csc.sales_code
        // overrides ril.sales_code (TMO turns false), and persist.omc.sales_code overrides both
        // (SPR turns false).
        ShadowSystemProperties.override("ril.sales_code", "TMB");
        assertTrue(Utils.isTMOPhone());
        ShadowSystemProperties.override("ro.csc.sales_code", "XAS");
        assertTrue(Utils.isSPRPhone());
        assertFalse(Utils.isTMOPhone());
        ShadowSystemProperties.override("persist.omc.sales_code", "CHC");
        assertTrue(Utils.isChinaModel());
        assertFalse(Utils.isSPRPhone() || Utils.isATTPhone() || Utils.isVZWPhone());
    }

    @Test
    public void fotaIsABuildOtherThanTheRecordedOne() {
        // With no BUILD_VERSION_NAME saved, any build counts as a new one.
        assertTrue("nothing recorded", Utils.checkFOTA(mContext));
        Utils.getSharedPref(mContext).edit().putString("BUILD_VERSION_NAME", Utils.VERSION_NAME).commit();
        assertFalse(Utils.checkFOTA(mContext));
    }

    @Test
    public void megaBytesAreDecimalWithTwoPlacesRoundedHalfUp() {
        // Decimal megabytes: 1234567 / 1000000 = 1.234567, giving "1.23"; 5000 gives 0.005, which
        // half-up rounding turns into "0.01".
        assertEquals("1.23", Utils.convertBytesToMegaBytes(1234567));
        assertEquals("0.01", Utils.convertBytesToMegaBytes(5000));
    }
}
