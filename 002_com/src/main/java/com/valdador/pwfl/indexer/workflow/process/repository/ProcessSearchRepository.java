package com.valdador.pwfl.indexer.workflow.process.repository;

public class ProcessSearchRepository {
}
