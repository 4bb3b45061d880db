/*
 * Carries a process header field between the web layer and the ProcessHeaderField entity: toDto
 * copies id, process definition id, type and position, and toEntity copies all of them except the
 * id into a new entity.
 */
package com.valdador.pwfl.web.dto.administration.processHeaderField;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/**
 * Jacksonized makes Jackson deserialize through the builder, and unknown JSON properties are
 * ignored instead of failing the request.
 */
@Getter
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessHeaderFieldDto {
    private Long id;
    private String processDefId;
    private ProcessHeaderFieldType type;
    /**
     * Primitive, so a JSON body or builder call that omits it yields position 0.
     */
    private int position;

    /**
     * Calls each entity getter once; a null entity argument throws NullPointerException.
     */
    public static ProcessHeaderFieldDto toDto(ProcessHeaderField processHeaderField) {
        return ProcessHeaderFieldDto.builder()
                .id(processHeaderField.getId())
                .processDefId(processHeaderField.getProcessDefId())
                .type(processHeaderField.getType())
                .position(processHeaderField.getPosition())
                .build();
    }

    /**
     * The id is not passed on, so the built entity never takes its id from this DTO, whatever id
     * the DTO holds.
     */
    public static ProcessHeaderField toEntity(ProcessHeaderFieldDto processHeaderFieldDto) {
        return ProcessHeaderField.builder()
                .processDefId(processHeaderFieldDto.getProcessDefId())
                .type(processHeaderFieldDto.getType())
                .position(processHeaderFieldDto.getPosition())
                .build();
    }
}
