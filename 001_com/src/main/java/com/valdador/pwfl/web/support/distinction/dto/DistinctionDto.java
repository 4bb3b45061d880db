package com.valdador.pwfl.web.support.distinction.dto;

public class DistinctionDto {
}
