/*
 * Holds one replacement rule of a document-class index and applies it to text, either literally or
 * as a regular expression.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * A replacement applied to an index value before it is stored: plain text or a regular
 * expression.
 */
@Entity
@Table(name = "pm_docclass_index_patterns")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexPattern {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "pattern")
	private String pattern;

	@Column(name = "replacement")
	private String replacement;

	@Column(name = "is_regex")
	private Boolean isRegex;

	/**
	 * Back-reference to the owning index, loaded lazily and left out of JSON output.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "indexid")
	private DocumentClassIndex index;

	/** The value with this pattern applied. */
	public String apply(String value) {
		// Null values and empty patterns leave the value unchanged; a null replacement deletes
		// matches, so plain pattern "-" turns "12-34" into "1234".
		if (value == null || pattern == null || pattern.isEmpty()) {
			return value;
		}
		String replace = replacement == null ? "" : replacement;
		// Only an explicit true selects regex mode, where $ in the replacement refers to groups;
		// null or false replaces literal text.
		if (Boolean.TRUE.equals(isRegex)) {
			return value.replaceAll(pattern, replace);
		}
		return value.replace(pattern, replace);
	}
}
