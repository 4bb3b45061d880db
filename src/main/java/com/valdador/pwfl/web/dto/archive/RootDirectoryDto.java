/*
 * Exposes a directory as just its id and name.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.Directory;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class RootDirectoryDto {

	private Long id;
	private String directoryName;

	public static RootDirectoryDto fromEntity(Directory directory) {
		
		// A null directory maps to null, so callers can pass an absent root directly.
		if(directory == null) {
			return null;
		}
		
		return RootDirectoryDto.builder().id(directory.getId()).directoryName(directory.getDirectoryName()).build();
	}
}
