package com.valdador.pwfl.search.elastic;

public class ElasticResultConverterParametersProvider {
}
