/*
 * Decides whether a word is reserved. The input is lowercased, then rejected if it starts with the
 * variable_set_ prefix or equals any constant's word. When the native database implementation is
 * PostgreSQL, it is also rejected if it equals a ForbiddenWordsPostgres word. Each constant's word
 * is its own name unless the constructor supplies one.
 */
package com.valdador.pwfl.xpdl.util.validation;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.PostgreSQL;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum ForbiddenWords implements ForbiddenWord {

    select, from, as, where, delete, update, insert, date, join, uid, id, processid, actionname, password, templateid,
    docclassid, variable_set_, user,

    index,
    check,
    string,
    // Java keywords cannot be constant names, so the word is given explicitly
    intWord("int"),
    floatWord("float"),
    doubleWord("double"),
    booleanWord("boolean"),
    byteWord("byte"),
    longWord("long"),
    charWord("char"),
    integer,
    number,
    decimal,
    varchar,
    varchar2,
    language
    ;

    private String word = "";

    /**
     * Lowercasing first lets "SELECT" match the lowercase words, and a null word throws
     * NullPointerException here.
     */
    public static boolean isForbidden(String word) {
        word = word.toLowerCase();
        // This is a prefix test on the constant's name, so "variable_set_abc" is forbidden while
        // "variable_set" is not.
        if (word.startsWith(variable_set_.toString())) {
            return true;
        }
        return isForbiddenOnSpecificDatabase(word) || matches(word, ForbiddenWords.values());
    }

    private static boolean isForbiddenOnSpecificDatabase(String word) {
        boolean isForbidden = false;

        if (isDatabasePostgres()) {
            isForbidden = matches(word, ForbiddenWordsPostgres.values());
        }

        return isForbidden;
    }

    private static boolean isDatabasePostgres() {
        return NativeDatabase.getImplementation() instanceof PostgreSQL;
    }

    private static boolean matches(String word, ForbiddenWord[] values) {
        return Arrays.stream(values).anyMatch(forbiddenWord -> word.equals(forbiddenWord.getWord()));
    }

    @Override
    public String getWord() {
        // An empty word falls back to the constant name, so select gives "select" and intWord
        // gives "int".
        return StringUtils.defaultIfEmpty(word, name());
    }

    ForbiddenWords() {
    }

    @ConstructorProperties("word")
    ForbiddenWords(String word) {
        this.word = word;
    }
}
