package com.valdador.pwfl.web.support.distinction;

public class DistinctionUtil {
}
