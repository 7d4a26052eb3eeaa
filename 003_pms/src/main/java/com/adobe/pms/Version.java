/*
 * Builds version strings from values looked up with RB.getString, keyed by this class and a
 * property name, trimming them and substituting defaults for null. It also returns the hard-coded
 * product name and major and minor numbers.
 */
package com.adobe.pms;

import com.adobe.pms.utils.CommonUtil;

public class Version {
    private static final String BASEVERSION = "aps.baseversion"; //$NON-NLS-1$
    private static final String CURRENTBUILDNUMBER = "aps.buildno"; //$NON-NLS-1$
    private static final String BASEBUILDNUMBER = "aps.basebuildno"; //$NON-NLS-1$
    private static final String UPDATE_LEVEL = "aps.hotfixversion"; //$NON-NLS-1$
    private static final String build_date = "aps.builddate"; //$NON-NLS-1$
    private static final String VERSION_SEPARATOR = ","; //$NON-NLS-1$
    private static final String product_name = "PMT Server";
    /**
     * Hard-coded; these do not depend on the base version value looked up at run time.
     */
    private static final String major = "2023";
    private static final String minor = "0";
    private static final String service_pack = "0";
    private static final String productVersionPrev = "2021";

    public static String getVersionString() {
        String version = RB.getString(Version.class, BASEVERSION);
        String updateLevel = RB.getString(Version.class, UPDATE_LEVEL);
        String build_no = RB.getString(Version.class, CURRENTBUILDNUMBER);
        // With no base version the result starts with the separator, for example ",330".
        if (version == null) {
            version = ""; //$NON-NLS-1$
        } else {
            // When the update level is non-empty and not "0", the last comma-separated part of the
            // version is replaced with it, zero-padded to two digits. Example: "2023,0,0" with
            // level "5" becomes "2023,0,05", and the final result with build "330" is
            // "2023,0,05,330"; level "12" gives "2023,0,12". A level that is not an integer, or a
            // version with no comma, makes this throw.
            version = version.trim();

            // Replace the last version component with the update level, zero-padded to two digits.
            version = (CommonUtil.isStringEmpty(updateLevel)) || (updateLevel.equals("0"))?version:version.substring(0, version.lastIndexOf(",")) + VERSION_SEPARATOR + (Integer.valueOf(updateLevel.trim()) <=9?"0"+updateLevel.trim():updateLevel.trim());

        }

        if (build_no == null) {
            build_no = ""; //$NON-NLS-1$
        } else {
            build_no = build_no.trim();
        }
        return version + VERSION_SEPARATOR + build_no;
    }

    public static String getVersion() {
        String version = RB.getString(Version.class, BASEVERSION);
        if (version == null) {
            version = ""; //$NON-NLS-1$
        } else {
            version = version.trim();
        }

        return version;
    }

    /**
     * A missing build number yields 0; a value that is not an integer throws
     * NumberFormatException.
     */
    public static Integer getBuildNo() {
        String build_no = RB.getString(Version.class, CURRENTBUILDNUMBER);
        if (build_no == null) {
            build_no = "0"; //$NON-NLS-1$
        } else {
            build_no = build_no.trim();
        }
        return Integer.valueOf(build_no);
    }

    public static String getProductName() {
        return product_name; //$NON-NLS-1$
    }

    /**
     * These getters return the looked-up value as is, without the trimming or null defaulting
     * applied above.
     */
    public static String getBuild() {
        return RB.getString(Version.class, CURRENTBUILDNUMBER);
    }

    public static String getBaseBuild() {
        return RB.getString(Version.class, BASEBUILDNUMBER);
    }

    public static String getBuildDate() {
        return RB.getString(Version.class, build_date);
    }

    public static String getMajor() {
        return major;
    }

    public static String getMinor() {
        return minor;
    }

    public static String getBaseVersion() {
        return RB.getString(Version.class, BASEVERSION);
    }
}
