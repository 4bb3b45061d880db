/*
 * Mutable request holding a file id, an uploaded multipart file and Long-keyed index values.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Setter
@Getter
public class ChangeFileDto {
    private Long fileId;
    private MultipartFile file;
    private Map<Long, Object> indexes;

}
