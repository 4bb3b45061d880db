package com.valdador.pwfl.web.dto.workflow.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Whether the found tasks may be accepted together, with the buttons to offer, or the reason why not
 * (null when there is no message to show).
 */
@Value
@AllArgsConstructor
public class GroupAcceptanceContextDto {

    private boolean groupAcceptanceEnabled;
    private List<AcceptanceButtonDto> acceptanceButtons;
    private String message;
}
