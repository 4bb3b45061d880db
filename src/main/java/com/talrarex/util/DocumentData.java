package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A document of the archive: its row in the class's index table, its file, its class, the rights the
 * viewing user has on it, the process/activity it was attached in, and its index values.
 */
@Getter
@Setter
public class DocumentData {

	/** Id of the stored file (pm_files). */
	private long lFileId;
	/** Id of the document (row of the class's index table). */
	private long lDocumentId;
	private Long lDocClassId;
	private String lDocClassName;
	/** Rights bit mask of the viewing user on the document. */
	private long lDocumentRights;
	private String sActivityId;
	private String sProcessId;
	/** Index values of the document. */
	private List<IndexData> alIndecies = new ArrayList<IndexData>();
}
