/*
 * Composite key of a class right setting, naming the document class and the user or group; equals
 * and hashCode use all three fields, which an embedded id needs.
 */
package com.valdador.pwfl.archive;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Key of a DocumentClassProtection: the class and the user or group.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class DocumentClassProtectionPk implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "docclassid")
	private Long docClassId;

	/**
	 * Tells whether resourceId names a group or a user.
	 */
	@Column(name = "isgroup")
	private boolean group;

	@Column(name = "resourceid")
	private String resourceId;
}
