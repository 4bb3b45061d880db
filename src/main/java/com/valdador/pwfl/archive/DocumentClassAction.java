package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An action of a document class: on the event "source" it runs the handler "type" with "value"
 * (a process definition id or a script) and "value2" (index mappings "key -> value;").
 */
@Entity
@Table(name = "pm_docclass_actions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassAction {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	/** The value of a DocumentEventTypes constant. */
	@Column(name = "source")
	private String source;

	/** The value of a DocumentHandlerTypes constant. */
	@Column(name = "type")
	private String type;

	@Column(name = "value", length = 4000)
	private String value;

	@Column(name = "value2", length = 4000)
	private String value2;

	@Column(name = "invoke_for_new_version")
	private Boolean invokeForNewVersion;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	public void setSource(String source) {
		this.source = source;
	}

	public void setSource(DocumentEventTypes source) {
		this.source = source == null ? null : source.value;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setType(DocumentHandlerTypes type) {
		this.type = type == null ? null : type.value;
	}

	public DocumentHandlerTypes getHandlerType() {
		for (DocumentHandlerTypes handlerType : DocumentHandlerTypes.values()) {
			if (handlerType.value.equals(type) || handlerType.name().equals(type)) {
				return handlerType;
			}
		}
		return null;
	}
}
