/*
 * Holds words that are forbidden only when the native database is PostgreSQL.
 * ForbiddenWords.isForbidden checks them against the lowercased input.
 */
package com.valdador.pwfl.xpdl.util.validation;

import java.beans.ConstructorProperties;

import org.apache.commons.lang3.StringUtils;

public enum ForbiddenWordsPostgres implements ForbiddenWord {

    doWord("do");

    private String word = "";

    @Override
    public String getWord() {
        return StringUtils.defaultIfEmpty(word, name());
    }

    @ConstructorProperties("word")
    ForbiddenWordsPostgres(String word) {
        this.word = word;
    }
}
