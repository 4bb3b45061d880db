/*
 * Directory data for the web layer, nesting its root directory and device DTOs and carrying a
 * size, a threshold and two separate free-space figures.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class DirectoryDto {
	private Long id;
	private RootDirectoryDto rootDir;
	private DeviceDto device;
	private String directoryName;
	private Long directorySize;
	private Long directoryThreshold;
	private Long directoryFreeSpace;
	private Long trueDirectoryFreeSpace;
}
