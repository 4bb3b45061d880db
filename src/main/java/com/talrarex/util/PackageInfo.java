package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the XPDL packages list: the package id.
 */
@Getter
@AllArgsConstructor
public class PackageInfo {

	private String id;
}
