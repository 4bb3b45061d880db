package com.talrarex.database.files;

import com.talrarex.util.DocumentData;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A document found by DocumentSearch: the document data with its file (name, date, uploader,
 * description), the file's version row, who searched, and the full-text score and fragments.
 */
@Getter
@Setter
public class ExtendedDocumentData extends DocumentData {

	/** Date of the file. */
	private Date date;
	/** Uploader of the file. */
	private String owner;
	/** Check-out state of the file's version. */
	private String state;
	/** The name the file was uploaded with. */
	private String org_name;
	private String description;
	private FileVersions fileVersions;
	/** Whether the file is the newest version of its document. */
	private boolean newest;
	/** The user the search ran for. */
	private String currentUser;
	/** Full-text score of the file's content; 0 when not searched by content. */
	private float indexScore;
	/** Fragments of the file's content that match the searched phrase. */
	private String bestFragments;
}
