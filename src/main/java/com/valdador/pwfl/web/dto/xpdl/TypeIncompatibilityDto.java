/*
 * Lombok data holder pairing a process definition id with a variable id.
 */
package com.valdador.pwfl.web.dto.xpdl;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TypeIncompatibilityDto {
    private String processDefId;
    private String variableId;
}
