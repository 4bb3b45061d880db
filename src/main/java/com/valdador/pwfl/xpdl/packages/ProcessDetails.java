/*
 * Describes one process definition by id, participant ids and variables size; equality and hashing
 * use only the id. @ConstructorProperties tells bean-aware tools which property each constructor
 * argument fills.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "processDefinitionId")
public class ProcessDetails {

    @NonNull
    private String processDefinitionId;
    private Set<String> participantIds;
    private Long variablesSize = 0L;

    @ConstructorProperties({"processDefinitionId", "participantIds", "variablesSize"})
    public ProcessDetails(
            @NonNull String processDefinitionId,
            Set<String> participantIds,
            Long variablesSize) {
        this.processDefinitionId = processDefinitionId;
        this.participantIds = participantIds;
        // An explicit null here replaces the default of 0.
        this.variablesSize = variablesSize;
    }

    @ConstructorProperties("processDefinitionId")
    public ProcessDetails(@NonNull String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
}
