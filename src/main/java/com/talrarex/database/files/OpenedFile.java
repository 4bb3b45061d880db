/*
 * Hibernate entity for one row of pm_opened_files: which file a user opened in which session, the
 * name it was opened under, and when.
 */
package com.talrarex.database.files;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A Word file that a user opened in a session, with the time it was (last) opened.
 */
@Entity
@Table(name = "pm_opened_files")
@Getter
@Setter
@NoArgsConstructor
public class OpenedFile {

	/**
	 * The database assigns the id on insert through an identity column.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "fileid")
	private Long fileId;

	@Column(name = "username")
	private String username;

	@Column(name = "filename", length = 2000)
	private String fileName;

	@Column(name = "sessionid")
	private String sessionId;

	/**
	 * Stored with date and time of day, not the date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_of_open")
	private Date dateOfOpen;
}
