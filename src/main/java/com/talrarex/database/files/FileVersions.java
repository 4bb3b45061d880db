package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One row of pm_file_versions (with the name, date and uploader of its file) as the search pages
 * show it.
 */
@Getter
@Setter
@NoArgsConstructor
public class FileVersions {

	public enum State {
		STATE_READY,
		STATE_EDIT
	}

	private Long id;
	private Long fileid;
	private Long newest_fileid;
	private Integer version;
	private String state;
	private String checkout_user;
	private Date checkout_date;
	private Date checkin_date;
	private String comment;
	private String uploader;
	private String org_name;
	private Date file_date;
}
