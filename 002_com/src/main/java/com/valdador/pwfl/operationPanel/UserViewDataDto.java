package com.valdador.pwfl.operationPanel;

public class UserViewDataDto {
}
