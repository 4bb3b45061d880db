package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One stored file of the archive (one version of a document); the bytes are at path +
 * systemFileName, possibly encrypted and zipped.
 */
@Entity
@Table(name = "pm_files")
@Getter
@Setter
@NoArgsConstructor
public class WfFile {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/** The name the file was uploaded with. */
	@Column(name = "org_name")
	private String fileName;

	/** The name of the file on disk. */
	@Column(name = "name")
	private String systemFileName;

	/** Folder of the file, ending with the separator. */
	@Column(name = "path", length = 2000)
	private String path;

	@Column(name = "description", length = 2000)
	private String description;

	@Column(name = "uploader")
	private String uploader;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "file_date")
	private Date fileDate;

	@Column(name = "size")
	private Long size;

	@Column(name = "compressed")
	private boolean compressed;

	/** Set when CipherManager encrypted the stored bytes; algorithm and key (Base64) decrypt them. */
	@JsonIgnore
	@Column(name = "encrypted")
	private boolean encrypted;

	@JsonIgnore
	@Column(name = "cipher_algorithm")
	private String cipherAlgorithm;

	@JsonIgnore
	@Column(name = "cipher_key", length = 1000)
	private String cipherKey;

	/** In JSON only the class's own fields: its storage and collections stay out. */
	@JsonIgnoreProperties({ "hibernateLazyInitializer", "directory", "indexes", "actions", "files" })
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "documentclass_id")
	private DocumentClass documentClass;

	@OneToOne(mappedBy = "file", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private WfFileVersion version;

	@JsonIgnore
	@OneToMany(mappedBy = "file", fetch = FetchType.LAZY)
	private Set<ActivityDocument> activityDocuments;

	public void setSize(Long size) {
		this.size = size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setSize(int size) {
		this.size = (long) size;
	}

	/** Sets the version and makes it point to this file. */
	public void setVersion(WfFileVersion version) {
		this.version = version;
		if (version != null && version.getFile() == null) {
			version.setFile(this);
		}
	}

	@JsonIgnore
	public String getFullPath() {
		return path + systemFileName;
	}
}
