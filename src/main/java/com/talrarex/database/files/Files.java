package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored file (row of pm_files): name on disk, folder, original name, size, uploader and date.
 */
@Getter
@Setter
@NoArgsConstructor
public class Files {

	private Long id;
	/** Name of the file on disk. */
	private String name;
	/** Folder, ending with the separator. */
	private String path;
	/** The name the file was uploaded with. */
	private String org_name;
	private String description;
	private String uploader;
	private Date date;
	private Long size;
}
