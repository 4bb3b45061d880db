package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Portable form of a parameter category: its key and its parameters. The parameters take their
 * category from here on import.
 */
@Data
@NoArgsConstructor
public class CategoryExportDto implements Comparable<CategoryExportDto> {

    private String key;
    private List<SystemParameterExportDto> parameters;

    public static CategoryExportDto create(Category category) {
        CategoryExportDto categoryDto = new CategoryExportDto();
        categoryDto.setKey(category.getKey());
        categoryDto.setParameters(category.getSystemParameters().stream()
                .map(SystemParameterExportDto::convert)
                .collect(Collectors.toList()));
        return categoryDto;
    }

    /**
     * Case-insensitive key order.
     */
    @Override
    public int compareTo(CategoryExportDto toCompare) {
        return key.compareToIgnoreCase(toCompare.getKey());
    }
}
