/*
 * Maps the version row of one stored file, along with the newest and parent files of its chain,
 * its version number and its check-out data. The state column holds the text form of a State
 * constant. The constructor builds the first version of a new chain: number 1, ready, checked in
 * now, and its own newest file.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The version row of a file: its number in the document's chain, the newest file of the chain,
 * and the check-out state.
 */
@Entity
@Table(name = "pm_file_versions")
@Getter
@Setter
@NoArgsConstructor
public class WfFileVersion {

	/**
	 * Stored through toString, so renaming a constant changes the text written to the column.
	 */
	public enum State {
		STATE_READY,
		STATE_EDIT
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Kept out of JSON because WfFile serializes its version, which would otherwise point back to
	 * the file and loop.
	 */
	@JsonIgnore
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fileid")
	private WfFile file;

	/**
	 * Many versions can share one newest file.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "newest_fileid")
	private WfFile newestFile;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_fileid")
	private WfFile parentFile;

	@Column(name = "version")
	private Integer version;

	@Column(name = "state")
	private String state;

	@Column(name = "checkout_user")
	private String checkOutUserName;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkout_date")
	private Date checkOutDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkin_date")
	private Date checkInDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "replace_date")
	private Date replaceDate;

	@Column(name = "comment", length = 2000)
	private String comment;

	@Column(name = "uploader")
	private String uploader;

	/** The first version of a new document: it is its own newest file. */
	public WfFileVersion(WfFile file, String uploader) {
		// Sets only this side. WfFile.setVersion fills in the file of a version only when it is
		// null.
		this.file = file;
		this.newestFile = file;
		this.uploader = uploader;
		this.version = 1;
		this.state = State.STATE_READY.toString();
		this.checkInDate = new Date();
	}
}
