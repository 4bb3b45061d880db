/*
 * Converts between archive Directory entities and the web DTOs. fromDto resolves the
 * parent-directory id and device id of an add request by loading both through
 * ArchiveStorageService, so the built Directory links to loaded objects rather than bare ids.
 * fromEntity goes the other way: it hands the device to DeviceMapper and the parent to
 * RootDirectoryDto, and copies the name, size, threshold and free space directly.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.AddDirectoryDto;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.dto.archive.RootDirectoryDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryMapper {

    @Autowired
    private ArchiveStorageService archiveStorageService;

    @Autowired
    private DeviceMapper deviceMapper;

    /**
     * No id or free space is set here. A null root id yields a directory with no rootDir, while
     * the device id is always looked up.
     */
    public Directory fromDto(AddDirectoryDto dto) {
        Directory rootDirectory = dto.getRootDirectoryId() != null ?
                archiveStorageService.getDirectory(dto.getRootDirectoryId()) : null;
        Device device = archiveStorageService.getDeviceById(dto.getDeviceId());
        return Directory.builder()
                .directoryName(dto.getName())
                .directorySize(dto.getSize())
                .directoryThreshold(dto.getThreshold())
                .rootDir(rootDirectory)
                .device(device).build();
    }

    public DirectoryDto fromEntity(Directory directory) {
        // Null in gives null out, matching DeviceMapper.fromEntity.
        if (directory == null) {
            return null;
        }
        return DirectoryDto.builder()
                .id(directory.getId())
                .rootDir(RootDirectoryDto.fromEntity(directory.getRootDir()))
                .device(deviceMapper.fromEntity(directory.getDevice()))
                .directoryName(directory.getDirectoryName())
                .directorySize(directory.getDirectorySize())
                .directoryThreshold(directory.getDirectoryThreshold())
                .directoryFreeSpace(directory.getDirectoryFreeSpace()).build();
    }
}
