/*
 * JPA entity for one header field of a process definition, mapped to pm_processheaderfields with a
 * database-generated identity key.
 */
package com.valdador.pwfl.administration.processHeaderField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * A field shown in the task header of a process definition, at the given position.
 */
@Entity
@Table(name = "pm_processheaderfields")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessHeaderField {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processdefid", nullable = false)
	private String processDefId;

	/**
	 * Stored as the enum constant's name, so renaming a ProcessHeaderFieldType constant leaves
	 * rows holding the old name unreadable as that type.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	private ProcessHeaderFieldType type;

	/**
	 * A primitive int, so an unset position is 0 rather than null; the service orders header
	 * fields by this column.
	 */
	@Column(name = "position")
	private int position;
}
