/*
 * Describes one downloadable firmware file and gets a target name from its file name using two
 * regular expressions: one for names containing betaflight_ and a general one for any prefix
 * ending in an underscore. Each parser returns version, target and extension, or three nulls when
 * the name does not match. The display string uses an explicit display name when there is one,
 * otherwise a parsed target picked by which project name appears in the file name. Files sort by
 * that display string, ignoring case.
 */
package com.prireto.cleanflight_flasher.github;

import com.crashlytics.android.Crashlytics;
import com.prireto.cleanflight_flasher.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareFile implements Comparable<FirmwareFile> {

    /**
     * Group 1 is an optional version of digits and dots, group 2 the target, group 3 an optional
     * dash suffix and group 4 the extension. For example, betaflight_4.2.0_STM32F405.hex gives
     * 4.2.0, STM32F405 and hex.
     */
    private static final Pattern BETAFLIGHT_PATTERN = Pattern.compile("betaflight_([\\d.]+)?_?(\\w+)(\\-.*)?\\.(.*)");
    /**
     * The greedy .+ pushes the match to the last underscore that still fits, so
     * inav_2.5.0_MATEKF405.hex gives target MATEKF405 with no version.
     */
    private static final Pattern DEFAULT_PATTERN = Pattern.compile(".+_([\\d.]+)?_?(\\w+)(\\-.*)?\\.(.*)");
    public String fileName;
    public String source;
    public FirmwareType type = FirmwareType.None;
    public String unifiedTarget;
    public String variant;
    public String displayName;

    public FirmwareFile(String fileName, int size, int downloadCount, String createdAt, String downloadUrl) {
        this.fileName = fileName;
        source = downloadUrl;
    }

    public FirmwareFile(String displayName, String createdAt, String downloadUrl) {
        this.displayName = displayName;
        source = downloadUrl;
    }

    private String[] parseBetaflightFileName(String hexFileName) {
        DebugLog.debug("aaa", "parseBetaflightHexFileName " + hexFileName);

        String[] ret = new String[3];

        Crashlytics.setString("parseBetaflightHexFileName - hexFileName", hexFileName);
        // Any exception from matching leaves all three fields null instead of propagating.
        try {
            Matcher m = BETAFLIGHT_PATTERN.matcher(hexFileName);
            if (m.find()) {
                ret[0] = m.group(1);
                ret[1] = m.group(2);
                ret[2] = m.group(4);
            } else {
                ret[0] = null;
                ret[1] = null;
                ret[2] = null;
            }
        } catch (Exception e) {
            ret[0] = null;
            ret[1] = null;
            ret[2] = null;
            return ret;
        }
        return ret;
    }

    private String[] parseDefaultFileName(String hexFileName) {
        DebugLog.debug("aaa", "parseDefaultHexFileName " + hexFileName);

        String[] ret = new String[3];

        Crashlytics.setString("parseDefaultHexFileName - hexFileName", hexFileName);

        Matcher m = DEFAULT_PATTERN.matcher(hexFileName);
        if (m.find()) {
            ret[0] = m.group(1);
            ret[1] = m.group(2);
            ret[2] = m.group(4);
        } else {
            ret[0] = null;
            ret[1] = null;
            ret[2] = null;
        }
        return ret;
    }

    /**
     * Unified-target files return the stored name without parsing. Other files try the betaflight
     * pattern first and fall back to the default one when it finds no target.
     */
    public String getTargetName() {
        if (type == FirmwareType.UnifiedTarget)
            return unifiedTarget;
        String targetName = parseBetaflightFileName(fileName)[1];
        if (targetName == null) {
            targetName = parseDefaultFileName(fileName)[1];
        }

        return targetName;
    }

    @Override
    public String toString() {
        if (displayName != null)
            return displayName;

        // The branch is picked by case-sensitive substring, in this order. A Legacy type appends
        // (Legacy) with no space.
        if (fileName.contains("betaflight")) {
            return parseBetaflightFileName(fileName)[1] + (type == FirmwareType.Legacy ? "(Legacy)" : "");
        } else if (fileName.contains("cleanflight")) {
            return parseDefaultFileName(fileName)[1] + (type == FirmwareType.Legacy ? "(Legacy)" : "");
        } else if (fileName.contains("inav")) {
            return parseDefaultFileName(fileName)[1] + (type == FirmwareType.Legacy ? "(Legacy)" : "");
        } else if (fileName.contains("EmuFlight")) {
            return parseDefaultFileName(fileName)[1] + (type == FirmwareType.Legacy ? "(Legacy)" : "");
        } else if (fileName.contains("butterflight")) {
            return parseDefaultFileName(fileName)[1] + (type == FirmwareType.Legacy ? "(Legacy)" : "");
        } else
            return fileName.substring(0, fileName.lastIndexOf("."));
    }

    @Override
    public int compareTo(FirmwareFile another) {
        if (another == null) {
            throw new NullPointerException();
        }
        int result;

        result = compareNames(this.toString(), another.toString());
        if (result != 0) {
            return result;
        }
        result = compareNames(this.toString(), another.toString());
        return result;
    }

    /**
     * A null name sorts before any non-null name, and two nulls are equal. Otherwise case is
     * ignored, so inav and INAV compare equal.
     */
    private static int compareNames(String s1, String s2) {
        if ((s1 == null) ^ (s2 == null)) {
            return s1 == null ? -1 : 1;
        }
        if (s1 == null && s2 == null) {
            return 0;
        }
        return s1.compareToIgnoreCase(s2);
    }

    public enum FirmwareType {
        None, Legacy, UnifiedTarget,
    }
}
