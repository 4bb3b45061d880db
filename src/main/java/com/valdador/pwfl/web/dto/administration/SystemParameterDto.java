/*
 * Carries a system parameter between the domain model and the administration screens in both
 * directions. create reads a SystemParameter, renders its value as text and adds a translated
 * description. It also marks whether the key is set in the Shark engine's properties and records
 * restart flags. A failure to decrypt the value becomes an error message rather than an exception.
 * On the way back, validate checks the fields that convert relies on, and convert builds a fresh
 * SystemParameter from them. Calling validate first turns bad input into IllegalArgumentException
 * with a readable message.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemParameterDto implements Comparable<SystemParameterDto> {

    private static final Logger log = LoggerFactory.getLogger(SystemParameterDto.class);
    private Long id;
    private String parameterKey;
    private String parameterDescription;
    private String parameterType;
    private String categoryKey;
    private List<ComboValueDto> comboValues;
    private String value;
    /**
     * Defaults to true, so a DTO built without setRemovable converts into a removable parameter.
     */
    private boolean removable = true;
    private boolean hidden = false;
    /**
     * True when the key appears in the Shark engine's properties; only create sets it from that
     * source.
     */
    private boolean inConfFile = false;
    private String errorMessage;
    /**
     * These boxed flags stay null unless create or a setter fills them.
     */
    private Boolean needsRestart;
    private Boolean isWaitingForRestart;

    public static SystemParameterDto create(SystemParameter parameter) {
        String key = parameter.getKey();
        boolean isInConfFile = Shark.getInstance().getProperties().containsKey(key);
        String stringValue = "";
        String errorMessage = "";
        // Value and errorMessage start empty. On DecryptingException the value stays empty and the
        // error holds a localized message that names the key, so CategoryDto.create can still
        // convert the category's other parameters.
        try {
            stringValue = getStringValue(parameter);
        } catch (DecryptingException ex) {
            log.error(ex.getMessage(), ex);
            errorMessage = MessageHelper.getMessage("Problem_z_pobraniem_hasla", new Object[]{key});
        }

        List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
        String paramDescription = TranslationSupport.getMessage(key, translators);
        // A description equal to the key means no translation was found, so an empty description
        // is sent rather than the key repeated.
        if (paramDescription.equals(key)) {
            paramDescription = "";
        }

        List<ComboValueDto> comboValuesDto = parameter.getComboValues().stream().map(ComboValueDto::create).collect(Collectors.toList());
        SystemParameterDto parameterDto = new SystemParameterDto();
        parameterDto.setId(parameter.getId());
        parameterDto.setParameterKey(key);
        parameterDto.setParameterDescription(paramDescription);
        parameterDto.setValue(stringValue);
        parameterDto.setErrorMessage(errorMessage);
        parameterDto.setComboValues(comboValuesDto);
        parameterDto.setParameterType(parameter.getParameterType().toString());
        parameterDto.setCategoryKey(parameter.getCategory().getKey());
        parameterDto.setRemovable(parameter.isRemovable());
        parameterDto.setHidden(parameter.isHidden());
        parameterDto.setInConfFile(isInConfFile);

        // needsRestart depends only on the key, through DefinedSystemParameter, while
        // isWaitingForRestart comes from the stored parameter's own state.
        parameterDto.setNeedsRestart(DefinedSystemParameter.doesNeedRestart(parameter.getKey()));
        parameterDto.setIsWaitingForRestart(parameter.isWaitingForRestart());

        return parameterDto;
    }

    /**
     * Returns an empty string for a null value. DOUBLE values use a fixed '.' separator whatever
     * the default locale, with no grouping and up to 20 integer and 20 fraction digits, so 1234.5
     * gives "1234.5" and 3.0 gives "3". Other types use toString.
     */
    private static String getStringValue(SystemParameter parameter) {
        Object value = parameter.getValue();

        if (value != null) {

            if (parameter.getParameterType() == ParameterType.DOUBLE) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                DecimalFormat format = new DecimalFormat("#.#", symbols);
                format.setMaximumFractionDigits(20);
                format.setMaximumIntegerDigits(20);
                return format.format(value);
            } else {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * Throws IllegalArgumentException for an empty category or key, for a parameterType that names
     * no ParameterType constant, and for a COMBOBOX with no combo values. ParameterType.valueOf
     * throws NullPointerException instead when parameterType is null.
     */
    public void validate() {
        if (StringUtils.isEmpty(categoryKey)) {
            throw new IllegalArgumentException("Category cannot be empty");
        }
        if (StringUtils.isEmpty(parameterKey)) {
            throw new IllegalArgumentException("Parameter key cannot be empty");
        }
        ParameterType type = ParameterType.valueOf(parameterType);
        if (type == ParameterType.COMBOBOX) {
            if (comboValues == null || comboValues.isEmpty()) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Brak_dodanych_wartosci"));
            }
        }
    }

    public SystemParameter convert() {
        // The Category is created from its key alone, and id, hidden and the restart flags are not
        // copied. The result carries only the key, type, category key, removable flag, combo
        // values and value.
        SystemParameter parameter = new SystemParameter(new Category(categoryKey), ParameterType.valueOf(parameterType), parameterKey);
        parameter.setRemovable(removable);
        if (comboValues != null) {
            // Each ComboValue is bound to the new parameter. A null list leaves the combo values
            // as the constructor set them, while an empty list sets an empty one.
            List<ComboValue> combos = comboValues.stream().map(comboValue -> new ComboValue(parameter, comboValue.getValue())).collect(Collectors.toList());
            parameter.setComboValues(combos);
        }
        // A null value is skipped, which leaves whatever value the SystemParameter constructor
        // set.
        if (value != null) {
            parameter.setValue(value);
        }
        return parameter;
    }

    @Override
    public int compareTo(SystemParameterDto toCompare) {
        String key1 = this.getParameterKey();
        String key2 = toCompare.getParameterKey();
        return key1.compareToIgnoreCase(key2);
    }

    public Long getId() {
        return id;
    }

    public String getParameterKey() {
        return parameterKey;
    }

    public String getParameterDescription() {
        return parameterDescription;
    }

    public String getParameterType() {
        return parameterType;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public List<ComboValueDto> getComboValues() {
        return comboValues;
    }

    public String getValue() {
        return value;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInConfFile() {
        return inConfFile;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Boolean getNeedsRestart() {
        return needsRestart;
    }

    public Boolean getIsWaitingForRestart() {
        return isWaitingForRestart;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParameterKey(String parameterKey) {
        this.parameterKey = parameterKey;
    }

    public void setParameterDescription(String parameterDescription) {
        this.parameterDescription = parameterDescription;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public void setComboValues(List<ComboValueDto> comboValues) {
        this.comboValues = comboValues;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setInConfFile(boolean inConfFile) {
        this.inConfFile = inConfFile;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setNeedsRestart(Boolean needsRestart) {
        this.needsRestart = needsRestart;
    }

    public void setIsWaitingForRestart(Boolean isWaitingForRestart) {
        this.isWaitingForRestart = isWaitingForRestart;
    }

}
