package com.talrarex.util;

public class SearchProcessVariable {
}
