package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

/**
 * Plain name and value pair, both carried as strings.
 */
@Builder
@Getter
public class ActionValueDto {
    private String name;
    private String value;
}
