package com.valdador.pwfl.indexer.workflow.activitydeadline.model;

public class ActivityDeadline {
}
