package com.valdador.pwfl.elastic.search.model;

public class ElasticSearchSort {
}
