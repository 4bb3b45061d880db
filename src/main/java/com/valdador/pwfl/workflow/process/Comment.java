/*
 * JPA entity for one row of pm_comments: the process, activity and user ids that a comment belongs
 * to, its text and a numeric timestamp.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A comment written in a task of a process (the table that CommentsTable shows).
 */
@Entity
@Table(name = "pm_comments")
@Getter
@Setter
@NoArgsConstructor
public class Comment {

	/**
	 * Assigned by the database identity column, so it stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processid")
	private String processId;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "userid")
	private String userId;

	/**
	 * The column is declared for up to 4000 characters of text.
	 */
	@Column(name = "comment", length = 4000)
	private String comment;

	@Column(name = "timestamp")
	private Long timestamp;
}
