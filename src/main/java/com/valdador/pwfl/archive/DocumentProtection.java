package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A condition of a user's or group's right on a document class: an SQL condition over the class's
 * index table (columns idx000<indexId>) that a document must meet to be seen. The table is shared
 * with the older view DocClassConditionProtectionTable, which keeps isgroup as text.
 */
@Entity
@Table(name = "pm_docclass_cond_protections")
@Getter
@Setter
@NoArgsConstructor
public class DocumentProtection {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	/** User or group name. */
	@Column(name = "username")
	private String userId;

	@Convert(converter = BooleanText.class)
	@Column(name = "isgroup")
	private Boolean isGroup;

	/** Message key of the DocumentAuthorizationConditionType. */
	@Column(name = "condition_type")
	private String conditionType;

	@Column(name = "condition", length = 4000)
	private String condition;

	public void setIsGroup(Boolean isGroup) {
		this.isGroup = isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	private Long documentClassId() {
		return documentClass == null ? null : documentClass.getId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DocumentProtection)) {
			return false;
		}
		DocumentProtection other = (DocumentProtection) o;
		return Objects.equals(documentClassId(), other.documentClassId()) && Objects.equals(userId, other.userId)
				&& Boolean.TRUE.equals(isGroup) == Boolean.TRUE.equals(other.isGroup)
				&& Objects.equals(conditionType, other.conditionType) && Objects.equals(condition, other.condition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(documentClassId(), userId, Boolean.TRUE.equals(isGroup), conditionType, condition);
	}

	/** Stores the flag as the text "true"/"false", as the older table view does. */
	public static class BooleanText implements AttributeConverter<Boolean, String> {

		@Override
		public String convertToDatabaseColumn(Boolean attribute) {
			return attribute == null ? null : attribute.toString();
		}

		@Override
		public Boolean convertToEntityAttribute(String dbData) {
			return dbData == null ? null : Boolean.valueOf(dbData.trim());
		}
	}
}
