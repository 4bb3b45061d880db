package com.talrarex.util.operationPanel;

public class OperationPanelView {
}
