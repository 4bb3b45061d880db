package com.valdador.pwfl.view.service.advancedSearchVariables;

public class AdvanceSearchVariableService {
}
