/*
 * Maps document template records to and from the web DTOs; the read mapping also asks the file
 * service whether the stored template path passes its existence and rights check.
 */
package com.valdador.pwfl.web.support;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.web.dto.archive.NewDocumentTemplateDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentTemplateDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentTemplateDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentTemplateMapper {

    @Autowired
    private FileService fileService;

    /**
     * isValid is computed by the file service from the stored path on every call rather than read
     * from the record, so each template mapped costs one file check.
     */
    public ReadDocumentTemplateDto toReadDocumentTemplateDto(DocumentTemplateTable documentTemplate) {
        return ReadDocumentTemplateDto.builder()
                .id(documentTemplate.getId())
                .templateName(documentTemplate.getTemplateName())
                .templatePath(documentTemplate.getTemplatePath())
                .isValid(fileService.validateFileExistsAndHasRightsToIt(documentTemplate.getTemplatePath()))
                .build();
    }

    public DocumentTemplateTable toEntity(NewDocumentTemplateDto documentTemplateDto) {
        return new DocumentTemplateTable(documentTemplateDto.getTemplateName(),
                documentTemplateDto.getTemplatePath(),
                documentTemplateDto.getProcessId());
    }

    /**
     * Builds a detached record holding only id, name and path. Unlike the create mapping it sets
     * no process id, so that field and every other one keep the defaults of the no-argument
     * constructor.
     */
    public DocumentTemplateTable toEntity(UpdateDocumentTemplateDto documentTemplateDto) {
        DocumentTemplateTable documentTemplate = new DocumentTemplateTable();
        documentTemplate.setId(documentTemplateDto.getId());
        documentTemplate.setTemplateName(documentTemplateDto.getTemplateName());
        documentTemplate.setTemplatePath(documentTemplateDto.getTemplatePath());
        return documentTemplate;
    }
}
