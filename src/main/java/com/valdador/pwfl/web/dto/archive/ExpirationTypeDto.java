/*
 * Carries an expiration type to the web layer as a localized display name plus the enum constant
 * name as its value.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.ExpirationType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;

import lombok.Builder;

public class ExpirationTypeDto {

    private String name;
    private String value;

    /**
     * name is the MessageHelper text for the type's translation key; value is the constant's
     * name(), so ExpirationType.valueOf can turn it back into the enum.
     */
    public static ExpirationTypeDto from(ExpirationType expirationType) {
        return builder()
                .name(MessageHelper.getMessage(expirationType.getTranslationKey()))
                .value(expirationType.name())
                .build();
    }

    @Builder
    @ConstructorProperties({"name", "value"})
    ExpirationTypeDto(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() { return this.value; }


}
