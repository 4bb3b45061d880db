/*
 * Maps a system message to pm_system_messages as plain data, built with the Lombok builder or the
 * setters. It holds the text, the display window, the group, and the enabled and after-login
 * flags.
 */
package com.valdador.pwfl.administration.systemMessage;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message that administrators show to users (of a group, or all) between its start and finish date.
 */
@Entity
@Table(name = "pm_system_messages")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessage {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The column holds up to 8000 characters.
	 */
	@Column(name = "message", length = 8000)
	private String message;

	@Column(name = "start_date")
	private Date startDate;

	@Column(name = "finish_date")
	private Date finishDate;

	@Column(name = "group_id")
	private String groupId;

	/**
	 * A primitive flag, so a message built without it is disabled.
	 */
	@Column(name = "enabled")
	private boolean enabled;

	@Column(name = "after_login")
	private boolean afterLogin;
}
