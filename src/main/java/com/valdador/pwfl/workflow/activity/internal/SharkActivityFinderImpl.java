package com.valdador.pwfl.workflow.activity.internal;

import org.springframework.stereotype.Service;

/** The activity finder under the bean name "sharkActivityFinder". */
@Service("sharkActivityFinder")
public class SharkActivityFinderImpl extends ActivityFinderImpl {
}
