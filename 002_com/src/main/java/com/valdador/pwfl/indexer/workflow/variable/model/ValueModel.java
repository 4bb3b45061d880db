package com.valdador.pwfl.indexer.workflow.variable.model;

public class ValueModel {
}
