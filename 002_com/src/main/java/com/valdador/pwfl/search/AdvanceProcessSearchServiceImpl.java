package com.valdador.pwfl.search;

public class AdvanceProcessSearchServiceImpl {
}
