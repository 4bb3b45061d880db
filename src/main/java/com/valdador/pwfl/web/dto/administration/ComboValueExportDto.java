package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Portable form of one COMBOBOX option: its text only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComboValueExportDto {

    private String value;

    public static ComboValueExportDto convert(ComboValue comboValue) {
        return new ComboValueExportDto(comboValue.getValue());
    }

    /**
     * A new option of the given parameter with this text.
     */
    public ComboValue create(SystemParameter parameter) {
        return new ComboValue(parameter, value);
    }
}
