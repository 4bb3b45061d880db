/*
 * Maps one read record to pm_system_message_read_history. messageId holds a SystemMessage id as a
 * plain column, not a mapped relation. SystemMessageReadHistoryService adds a record only when
 * none exists for that message and user.
 */
package com.valdador.pwfl.administration.systemMessage;

import java.util.Date;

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
 * That a user read a system message, and when.
 */
@Entity
@Table(name = "pm_system_message_read_history")
@Getter
@Setter
@NoArgsConstructor
public class SystemMessageReadHistory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "message_id")
	private Long messageId;

	@Column(name = "username")
	private String username;

	@Column(name = "read_date")
	private Date readDate;
}
