/*
 * Maps one counter row of pm_most_used: how many times a user used a favourite type, and when it
 * was last used. MostUsedService refreshes the counters from audits and reads the rows in counter
 * order.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities;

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
 * How often a user used a favourite type (with its parameter): pm_most_used.
 */
@Entity
@Table(name = "pm_most_used")
@Getter
@Setter
@NoArgsConstructor
public class MostUsed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "user_id", nullable = false)
	private String userId;

	@Column(name = "type", nullable = false)
	private String type;

	@Column(name = "param", length = 4000)
	private String param;

	/**
	 * Overwritten with the full count on each refresh, not incremented; rows at 0 are not listed.
	 */
	@Column(name = "counter")
	private long counter;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_used")
	private Date lastUsed;

	/**
	 * The counter starts at 0 and lastUsed at null until a refresh sets them.
	 */
	public MostUsed(String userId, String type, String param) {
		this.userId = userId;
		this.type = type;
		this.param = param;
	}
}
