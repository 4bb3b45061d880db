package com.valdador.pwfl.view.service.variableDistinguish;

public class VariableDistinguishService {
}
