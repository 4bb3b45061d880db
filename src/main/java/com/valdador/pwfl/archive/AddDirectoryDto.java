package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A directory of an archive device as the API adds or changes it; size and threshold in MB as
 * Directory keeps them.
 */
@Getter
@Setter
@NoArgsConstructor
public class AddDirectoryDto {
	private String name;
	private Long deviceId;
	private Long rootDirectoryId;
	private Long size;
	private Long threshold;
}
