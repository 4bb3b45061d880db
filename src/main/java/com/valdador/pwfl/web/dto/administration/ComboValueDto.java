package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One option of a COMBOBOX parameter as the edit page and the parameter API show it: its id and text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComboValueDto {

    private Long id;
    private String value;

    public static ComboValueDto create(ComboValue comboValue) {
        return ComboValueDto.builder()
                .id(comboValue.getId())
                .value(comboValue.getValue())
                .build();
    }

    /**
     * A new option of the given parameter with this text; the id is not carried over.
     */
    public ComboValue convert(SystemParameter parameter) {
        return new ComboValue(parameter, value);
    }
}
