/*
 * Copies device fields between the archive Device entity and DeviceDto, in both directions.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.web.dto.archive.DeviceDto;

import org.springframework.stereotype.Component;

@Component
public class DeviceMapper {

    /**
     * The id is not copied, so the entity gets whatever id the builder leaves by default. dto must
     * not be null.
     */
    public Device toEntity(DeviceDto dto) {
        return Device.builder()
                .deviceName(dto.getDeviceName())
                .devicePath(dto.getDevicePath())
                .deviceSize(dto.getDeviceSize())
                .deviceFreeSpace(dto.getDeviceFreeSpace()).build();
    }

    public DeviceDto fromEntity(Device device) {
        // Null passes through as null, which lets DirectoryMapper map a directory that has no
        // device.
        if (device == null) {
            return null;
        }
        return DeviceDto.builder()
                .id(device.getId())
                .deviceName(device.getDeviceName())
                .devicePath(device.getDevicePath())
                .deviceSize(device.getDeviceSize())
                .deviceFreeSpace(device.getDeviceFreeSpace()).build();
    }
}
