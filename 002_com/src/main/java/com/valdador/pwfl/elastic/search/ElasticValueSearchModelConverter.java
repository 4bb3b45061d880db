package com.valdador.pwfl.elastic.search;

public class ElasticValueSearchModelConverter {
}
