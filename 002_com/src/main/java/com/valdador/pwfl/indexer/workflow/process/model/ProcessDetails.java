package com.valdador.pwfl.indexer.workflow.process.model;

public class ProcessDetails {
}
