package com.valdador.pwfl.operationPanel;

public class OperationPanelParameterTableWrapper {
}
