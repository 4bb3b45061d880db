package com.valdador.pwfl.web.dto.workflow.search;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * An acceptance button offered for group acceptance: its label and the action name sent back on accept.
 */
@Value
@AllArgsConstructor
public class AcceptanceButtonDto {

    private String buttonName;
    private String actionName;
}
