package com.talrarex.util;

public class HistoryVariable {
}
