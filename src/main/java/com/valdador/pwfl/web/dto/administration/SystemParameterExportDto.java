/*
 * Serialises a system parameter for configuration export and rebuilds it on import. It keeps the
 * key, type, removable flag, value and combo values but no category, which the caller supplies
 * when converting back. Lombok generates the builder and both constructors, and @Builder needs the
 * all-args constructor once a no-args one is declared.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemParameterExportDto implements Comparable<SystemParameterExportDto> {

    private String key;
    private String value;
    private boolean removable;
    private String type;
    private List<ComboValueExportDto> comboValues;

    public static SystemParameterExportDto convert(SystemParameter parameter) {
        List<ComboValueExportDto> comboValuesDto = parameter.getComboValues().stream().map(comboValue -> ComboValueExportDto.convert(comboValue)).collect(Collectors.toList());
        parameter.getValue();

        return SystemParameterExportDto.builder()
                .key(parameter.getKey())
                .value(getStringValue(parameter))
                .removable(parameter.isRemovable())
                .type(parameter.getParameterType().toString())
                .comboValues(comboValuesDto)
                .build();
    }

    /**
     * A null value maps to null here, not to an empty string as in SystemParameterDto. PASSWORD
     * values are read through getValueString rather than getValue. DOUBLE uses the same
     * locale-independent format, so 2.75 gives "2.75".
     */
    private static String getStringValue(SystemParameter parameter) {
        Object value = parameter.getValue();

        if (value != null) {
            switch (parameter.getParameterType()) {

                case PASSWORD:
                    return parameter.getValueString();

                case DOUBLE:
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    DecimalFormat format = new DecimalFormat("#.#", symbols);
                    format.setMaximumFractionDigits(20);
                    format.setMaximumIntegerDigits(20);
                    return format.format(value);

                default:
                    return value.toString();

            }
        }
        return null;
    }

    /**
     * The category comes only from the given CategoryExportDto's key. type must name a
     * ParameterType constant, otherwise valueOf throws.
     */
    public SystemParameter convert(CategoryExportDto categoryDto) {
        SystemParameter parameter = new SystemParameter(new Category(categoryDto.getKey()), ParameterType.valueOf(type), key);
        parameter.setRemovable(removable);

        if (comboValues != null) {
            List<ComboValue> combos = new LinkedList<>();
            for (ComboValueExportDto valueDto : comboValues) {
                ComboValue comboValue = new ComboValue(parameter, valueDto.getValue());
                combos.add(comboValue);
            }
            parameter.setComboValues(combos);
        }
        // PASSWORD text goes through setValueString, the counterpart of the getValueString used on
        // export. Other types go through setValue.
        if (value != null) {
            if (ParameterType.valueOf(type) == ParameterType.PASSWORD) {
                parameter.setValueString(value);
            } else {
                parameter.setValue(value);
            }
        }
        return parameter;
    }

    @Override
    public int compareTo(SystemParameterExportDto toCompare) {
        String key1 = this.key;
        String key2 = toCompare.getKey();
        return key1.compareToIgnoreCase(key2);
    }
}
