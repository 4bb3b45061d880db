package com.talrarex.util.FullTextSearch;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document found by the full-text search: its class (type_id), document and file, the score of
 * the hit (0..1) and its content or matching fragments. Two hits of the same document are equal.
 */
@Getter
@Setter
@NoArgsConstructor
public class Dokumenty {

	private String type_id;
	private String document_id;
	private String file_id;
	private float score;
	private String content;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Dokumenty)) {
			return false;
		}
		Dokumenty other = (Dokumenty) o;
		return Objects.equals(type_id, other.type_id) && Objects.equals(document_id, other.document_id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type_id, document_id);
	}
}
