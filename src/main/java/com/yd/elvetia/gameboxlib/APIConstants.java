/*
 * String constants for video quality, with a source-only StringDef, so lint can check arguments
 * such as DeviceControl.switchQuality against these five values.
 */
package com.yd.elvetia.gameboxlib;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class APIConstants {
    public static final String GRADE_LEVEL_HD = "GRADE_LEVEL_HD";
    public static final String GRADE_LEVEL_ORDINARY = "GRADE_LEVEL_ORDINARY";
    public static final String GRADE_LEVEL_HS = "GRADE_LEVEL_HS";
    public static final String GRADE_LEVEL_LS = "GRADE_LEVEL_LS";
    public static final String GRADE_LEVEL_AUTO = "GRADE_LEVEL_AUTO";

    /**
     * A video quality by the name of its PlaySdkManager.GradeLevel.
     */
    @StringDef({GRADE_LEVEL_HD, GRADE_LEVEL_ORDINARY, GRADE_LEVEL_HS, GRADE_LEVEL_LS, GRADE_LEVEL_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoQuality {
    }
}
