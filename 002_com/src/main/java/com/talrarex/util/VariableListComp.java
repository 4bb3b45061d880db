package com.talrarex.util;

public class VariableListComp {
}
