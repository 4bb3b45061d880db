package com.valdador.pwfl.view.service.viewRights;

public class ViewRightsService {
}
