/*
 * Mutable request carrying an uploaded multipart file with its description, comment and parent
 * file id.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Setter
@Getter
public class CheckInFileDto {
    private String description;
    private MultipartFile file;
    private Long parentFileId;
    private String comment;

}
