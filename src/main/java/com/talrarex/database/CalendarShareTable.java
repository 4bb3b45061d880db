package com.talrarex.database;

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
 * The owner's calendar is shared with a user or, when isGroup is "true" (any case), with a group.
 */
@Entity
@Table(name = "pm_calendarshare")
@Getter
@Setter
@NoArgsConstructor
public class CalendarShareTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "ownerid", nullable = false)
	private String ownerId;

	@Column(name = "shareuserid", nullable = false)
	private String shareUserId;

	@Column(name = "isgroup")
	private String isGroup;

	public CalendarShareTable(String ownerId, String shareUserId, String isGroup) {
		this.ownerId = ownerId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}
}
