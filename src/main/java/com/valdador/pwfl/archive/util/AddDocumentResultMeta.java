package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The stored document and whether it was saved as a new version of an existing one.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AddDocumentResultMeta {

	private WfDocument document;

	private Boolean savedAsNewVersion;
}
