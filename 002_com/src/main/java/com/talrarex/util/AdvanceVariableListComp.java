package com.talrarex.util;

public class AdvanceVariableListComp {
}
