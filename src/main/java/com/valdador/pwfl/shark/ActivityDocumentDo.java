package com.valdador.pwfl.shark;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An attachment of a file to a process or activity made inside an engine transaction: it is queued on
 * the ExtendedSharkTransaction and saved, as a row of ActivityDocument's table, only after the engine
 * has committed. It holds plain ids, since the process or activity may not be visible to Hibernate yet.
 */
@Entity
@Table(name = "pm_activity_documents")
@Getter
@Setter
@NoArgsConstructor
public class ActivityDocumentDo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/** Object id of the process (processes.objectid). */
	@Column(name = "process")
	private Long procId;

	/** Object id of the activity (activities.objectid); null for an attachment to the process. */
	@Column(name = "activity")
	private Long actId;

	@Column(name = "fileid")
	private Long fileId;

	@Column(name = "versionid")
	private Long fileVersionId;

	@Column(name = "userid")
	private Long userId;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "attach_date")
	private Date date;

	@Column(name = "addedhere")
	private boolean addedHere;

	@Transient
	private String processId;

	@Transient
	private String activityId;

	public ActivityDocumentDo(String processId, String activityId, Long userId, Long fileId, Long fileVersionId, Date date,
			boolean addedHere) {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.fileId = fileId;
		this.fileVersionId = fileVersionId;
		this.date = date;
		this.addedHere = addedHere;
	}
}
