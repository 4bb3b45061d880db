/*
 * Maps one row of pm_comments: the comment text with its process, task, author id and a numeric
 * timestamp. The three transient fields are never stored; callers fill them for display after
 * loading.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A comment on a process, written in one of its tasks. commentDate, userName and bCanDelete are filled for display.
 */
@Entity
@Table(name = "pm_comments")
@Getter
@Setter
@NoArgsConstructor
public class CommentsTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processid")
	private String processId;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "userid")
	private String userId;

	@Column(name = "comment", length = 4000)
	private String comment;

	/**
	 * DBManagement.GetAllCommentsForProcess lists a process's comments in ascending order of this
	 * value, oldest first.
	 */
	@Column(name = "timestamp")
	private Long timestamp;

	@Transient
	private String commentDate;

	@Transient
	private String userName;

	/**
	 * Hibernate does not fill transient fields, so this starts false on every loaded row until a
	 * caller sets it.
	 */
	@Transient
	private boolean bCanDelete;

	public CommentsTable(String processId, String activityId, String userId, String comment, Long timestamp) {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.comment = comment;
		this.timestamp = timestamp;
	}
}
