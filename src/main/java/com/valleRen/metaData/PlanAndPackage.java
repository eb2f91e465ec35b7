/*
 * Holds two global feature switches as mutable static strings, each reported as enabled only when
 * it equals "1", ignoring case.
 */
package com.valleRen.metaData;

public class PlanAndPackage {
    public static String projectEnable = "1"; // 1 = true,  0 = false
    public static String courseEnable = "1"; // 1 = true,  0 = false

    public static boolean isProjectEnable(){
        return projectEnable.equalsIgnoreCase("1");
    }

    public static boolean isCourseEnable(){
        return courseEnable.equalsIgnoreCase("1");
    }

}
