/*
 * Carries a process field between the web layer and the ProcessField entity. The constructor
 * copies the id, process and activity definition ids, variable id and position from an entity, and
 * toEntity builds a new entity from those same five fields.
 */
package com.valdador.pwfl.web.dto.administration.processField;

import com.valdador.pwfl.administration.processField.ProcessField;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProcessFieldDto {
    private Long id;
    private String processDefId;
    private String activityDefId;
    private String variableId;
    private Integer position;
    /**
     * The entity constructor does not fill these two names and toEntity does not pass them on, so
     * they are only set through the builder, setters or all-args constructor.
     */
    private String variableName;
    private String translatedVariableName;

    public ProcessFieldDto(ProcessField processField) {
        this.id = processField.getId();
        this.processDefId = processField.getProcessDefId();
        this.activityDefId = processField.getActivityDefId();
        this.variableId = processField.getVariableId();
        this.position = processField.getPosition();
    }

    public ProcessField toEntity() {
        return ProcessField.builder()
                .id(id)
                .processDefId(processDefId)
                .activityDefId(activityDefId)
                .variableId(variableId)
                .position(position)
                .build();
    }
}
