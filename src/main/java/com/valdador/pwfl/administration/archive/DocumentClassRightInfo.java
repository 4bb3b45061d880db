package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a user or group holds on a document class: its level (null for none), the extra rights, and
 * the conditions with the way they are joined.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentClassRightInfo {
	private String resourceName;
	private boolean group;
	private DocumentClassRightType rightLevel;
	private boolean canAddDocumentInArchive;
	private boolean canAddDocumentInProcess;
	private boolean canPrint;
	private boolean canShowAllDocuments;
	private DocumentDetachProtectionTypes documentDetachType = DocumentDetachProtectionTypes.DEFAULT;
	private String logicalConnection;
	private List<DocumentProtection> conditions = new ArrayList<>();
}
