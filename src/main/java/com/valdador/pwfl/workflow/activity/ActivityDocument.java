package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An archive file attached to a process, either to one of its activities or (activity null) to the
 * process as a whole. The engine owns processes and activities and deletes them on its own, so no
 * foreign key constraint points to its tables. ActivityDocumentDo maps the same table.
 */
@Entity
@Table(name = "pm_activity_documents")
@Getter
@Setter
@NoArgsConstructor
public class ActivityDocument {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private ProcessEntity process;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "activity", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private ActivityEntity activity;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fileid")
	private WfFile file;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "versionid")
	private WfFileVersion version;

	/** Who attached the file. */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "userid")
	private User user;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "attach_date")
	private Date date;

	/** True where the file was attached in this activity, false where it was carried over from another. */
	@Column(name = "addedhere")
	private boolean addedHere;
}
