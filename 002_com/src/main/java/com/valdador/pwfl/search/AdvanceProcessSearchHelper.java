package com.valdador.pwfl.search;

public class AdvanceProcessSearchHelper {
}
