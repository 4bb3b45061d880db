/*
 * Storage device fields exchanged as JSON; Jackson builds instances through the builder, and boxed
 * sizes stay null when absent.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
@Setter
public class DeviceDto {
	private Long id;
	private String deviceName;
	private String devicePath;
	private Long deviceSize;
	private Long deviceFreeSpace;
}
