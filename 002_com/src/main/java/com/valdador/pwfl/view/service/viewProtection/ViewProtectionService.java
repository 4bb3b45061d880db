package com.valdador.pwfl.view.service.viewProtection;

public class ViewProtectionService {
}
