/*
 * Builds a display object for a configuration category. Its name is the key, decorated with the
 * server-side translation of that key, and each of its system parameters is converted into a
 * SystemParameterDto. Categories sort case-insensitively by the decorated name, which begins with
 * the key.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CategoryDto implements Comparable<CategoryDto> {

    private Long id;
    private String categoryName;
    private List<SystemParameterDto> systemParameters;

    public static CategoryDto create(Category category) {
        List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
        String categoryTranslation = TranslationSupport.getMessage(category.getKey(), translators);
        // A lookup result equal to the key counts as untranslated, and the key is used alone. A
        // distinct translation is appended in brackets, so key "mail" with translation "E-mail"
        // becomes "mail (E-mail)".
        if (!categoryTranslation.equals(category.getKey())) {
            categoryTranslation = category.getKey() + " (" + categoryTranslation + ")";
        }

        Set<SystemParameter> parameters = category.getSystemParameters();
        // The parameters come from a Set, so the list follows that set's iteration order. Callers
        // that need a stable order can sort it, because SystemParameterDto is Comparable.
        List<SystemParameterDto> parametersList = parameters.stream().map(SystemParameterDto::create)
                .collect(Collectors.toCollection(LinkedList::new));

        CategoryDto categoryDto = new CategoryDto();
        categoryDto.setCategoryName(categoryTranslation);
        categoryDto.setId(category.getId());
        categoryDto.setSystemParameters(parametersList);
        return categoryDto;
    }

    @Override
    public int compareTo(CategoryDto toCompare) {
        String name1 = this.getCategoryName();
        String name2 = toCompare.getCategoryName();
        return name1.compareToIgnoreCase(name2);
    }

    public Long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<SystemParameterDto> getSystemParameters() {
        return systemParameters;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setSystemParameters(List<SystemParameterDto> systemParameters) {
        this.systemParameters = systemParameters;
    }
}
