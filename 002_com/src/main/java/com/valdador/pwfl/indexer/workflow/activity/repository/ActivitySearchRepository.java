package com.valdador.pwfl.indexer.workflow.activity.repository;

public class ActivitySearchRepository {
}
