package com.valdador.pwfl.search.dynamic;

public class ProcessSearchViewService {
}
