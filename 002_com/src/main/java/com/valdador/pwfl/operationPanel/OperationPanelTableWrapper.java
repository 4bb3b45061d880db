package com.valdador.pwfl.operationPanel;

public class OperationPanelTableWrapper {
}
