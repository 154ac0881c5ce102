/*
 * Holds nine on/off search filters in static fields, shared by every caller for as long as the
 * process runs; all start off. A comma-separated code list is built from whichever flags are on.
 */
package com.solvivia.damchannel.data;

public class RefineData {

    private static boolean mLDS = false;
    private static boolean mLD = false;
    private static boolean mPD = false;
    private static boolean mLDAI = false;

    private static boolean mPMDG = false;
    private static boolean mPMD = false;
    private static boolean mDTM = false;
    private static boolean mDT = false;
    private static boolean mPMAI = false;

    /**
     * Codes are appended in a fixed order, not in the order the flags were set, each followed by a
     * comma, and the final comma is cut off. Example: with LD and DT on, the builder holds
     * "ld,dt," and the result is "ld,dt". With no flag on, the result is "".
     */
    public static String getRefineFilter() {
        StringBuilder builder = new StringBuilder();
        if (mLDS) {
            builder.append("lds");
            builder.append(",");
        }
        if (mLD) {
            builder.append("ld");
            builder.append(",");
        }
        if (mPD) {
            builder.append("pd");
            builder.append(",");
        }
        if (mLDAI) {
            builder.append("ldai");
            builder.append(",");
        }
        if (mPMDG) {
            builder.append("pmdg");
            builder.append(",");
        }
        if (mPMD) {
            builder.append("pmd");
            builder.append(",");
        }
        if (mDTM) {
            builder.append("dtm");
            builder.append(",");
        }
        if (mDT) {
            builder.append("dt");
            builder.append(",");
        }
        if (mPMAI) {
            builder.append("pmai");
            builder.append(",");
        }
        if (builder.length() > 0) {
            return builder.substring(0, builder.length() - 1);
        }
        return "";
    }

    public static boolean isLDS() {
        return mLDS;
    }

    public static void setLDS(boolean mLDS) {
        RefineData.mLDS = mLDS;
    }

    public static boolean isLD() {
        return mLD;
    }

    public static void setLD(boolean mLD) {
        RefineData.mLD = mLD;
    }

    public static boolean isPD() {
        return mPD;
    }

    public static void setPD(boolean mPD) {
        RefineData.mPD = mPD;
    }

    public static boolean isLDAI() {
        return mLDAI;
    }

    /**
     * Sets mLDAI, the flag that isLDAI reads.
     */
    public static void setLdai(boolean mLDAI) {
        RefineData.mLDAI = mLDAI;
    }

    public static boolean isPMDG() {
        return mPMDG;
    }

    public static void setPMDG(boolean mPMDG) {
        RefineData.mPMDG = mPMDG;
    }

    public static boolean isPMD() {
        return mPMD;
    }

    public static void setPMD(boolean mPMD) {
        RefineData.mPMD = mPMD;
    }

    public static boolean isDTM() {
        return mDTM;
    }

    public static void setDTM(boolean mDTM) {
        RefineData.mDTM = mDTM;
    }

    public static boolean isDT() {
        return mDT;
    }

    public static void setDT(boolean mDT) {
        RefineData.mDT = mDT;
    }

    public static boolean isPMAI() {
        return mPMAI;
    }

    public static void setPMAI(boolean mPMAI) {
        RefineData.mPMAI = mPMAI;
    }
}
