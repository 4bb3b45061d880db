/*
 * Maps one row of pm_docclass_actions: an action of a document class, with the event source it
 * reacts to, its handler type as text and up to two value texts. getSourceName turns an event type
 * into the source text that queries compare against. getHandlerType reads the stored type text
 * back as a handler type.
 */
package com.talrarex.database;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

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
 * The older view of a document-class action (table pm_docclass_actions, as DocumentClassAction).
 */
@Entity
@Table(name = "pm_docclass_actions")
@Getter
@Setter
@NoArgsConstructor
public class ActionTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "docclassid")
	private Long docclassId;

	@Column(name = "name")
	private String actionName;

	@Column(name = "source")
	private String actionSource;

	@Column(name = "type")
	private String actionType;

	@Column(name = "value", length = 4000)
	private String actionValue;

	@Column(name = "value2", length = 4000)
	private String actionValue2;

	@Column(name = "invoke_for_new_version")
	private Boolean invokeForNewVersion;

	/** The source stored for actions of the event. */
	public static String getSourceName(DocumentEventTypes eventType) {
		// A null event type gives null, and a query that compares actionSource to a bound null
		// finds no rows.
		return eventType == null ? null : eventType.value;
	}

	public DocumentHandlerTypes getHandlerType() {
		// Either the handler type's stored value or its constant name is accepted, and the first
		// match in declaration order wins. A null or unknown actionType matches nothing and gives
		// null.
		for (DocumentHandlerTypes handlerType : DocumentHandlerTypes.values()) {
			if (handlerType.value.equals(actionType) || handlerType.name().equals(actionType)) {
				return handlerType;
			}
		}
		return null;
	}
}
