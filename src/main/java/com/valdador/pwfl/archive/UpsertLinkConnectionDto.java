package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Connects an index of a document set with an index of a document class.
 */
@Getter
@Setter
@NoArgsConstructor
public class UpsertLinkConnectionDto {
	private Long linkIndexId;
	private Long documentClassId;
	private Long documentClassIndexId;
}
