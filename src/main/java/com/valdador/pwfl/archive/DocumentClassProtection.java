package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Settings of a user's or group's right on a document class: how its conditions (DocumentProtection)
 * are joined, "OR" or "AND".
 */
@Entity
@Table(name = "pm_docclass_protections")
@Getter
@Setter
@NoArgsConstructor
public class DocumentClassProtection {

	public static final String DEFAULT_LOGICAL_CONNECTION = "OR";

	@EmbeddedId
	private DocumentClassProtectionPk pk;

	@Column(name = "logical_connection")
	private String logicalConnection = DEFAULT_LOGICAL_CONNECTION;
}
