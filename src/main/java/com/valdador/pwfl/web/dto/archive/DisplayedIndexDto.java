/*
 * Pairs an index id and name with an ordinal number; the no-args constructor and setters allow
 * bean-style population alongside builder creation.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DisplayedIndexDto {
	
	private Long id;
	private Long indexId;
	private Integer ordinalNumber;
	private String indexName;

}
