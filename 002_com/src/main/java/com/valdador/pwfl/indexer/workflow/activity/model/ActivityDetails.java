package com.valdador.pwfl.indexer.workflow.activity.model;

public class ActivityDetails {
}
