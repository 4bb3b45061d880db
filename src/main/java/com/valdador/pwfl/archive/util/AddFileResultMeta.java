package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfFile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The stored file and whether it became a new version of an existing document.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddFileResultMeta {

	private WfFile file;

	private Boolean savedAsNewVersion;
}
