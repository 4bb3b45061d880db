package com.valdador.pwfl.search.dynamic.dto;

public class DynamicViewDto {
}
