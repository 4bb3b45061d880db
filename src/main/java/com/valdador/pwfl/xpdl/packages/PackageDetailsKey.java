/*
 * Identifies a package by id and a numeric version string. compareTo orders only by version,
 * parsed as long so "10" follows "9", while Lombok equality uses both fields.
 */
package com.valdador.pwfl.xpdl.packages;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PackageDetailsKey implements Comparable<PackageDetailsKey>  {

    public static String LAST_VERSION = "LAST_VERSION";

    private String packageId;
    private String packageVersion;

    public int compareTo(PackageDetailsKey toCompare) {
        long thisVersion = Long.parseLong(packageVersion);
        long toCompareVersion = Long.parseLong(toCompare.packageVersion);
        return Long.compare(thisVersion, toCompareVersion);
    }

}
