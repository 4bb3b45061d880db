package com.valdador.pwfl.search;

public class ViewVariablesToSearchModelMapper {
}
