package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right of a user or group on a document class as the API adds or changes it; rightLevel null
 * means no reading level (only the extra rights).
 */
@Getter
@Setter
@NoArgsConstructor
public class UpsertDocumentClassRightDto {
	private String resourceName;
	private boolean group;
	private DocumentClassRightType rightLevel;
	private boolean canPrint;
	private boolean canAddDocumentInArchive;
	private boolean canAddDocumentInProcess;
	private boolean canShowAllDocuments;
	private DocumentDetachProtectionTypes documentDetachType;
	private String logicalConnection;
}
