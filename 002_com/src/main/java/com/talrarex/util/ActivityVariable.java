package com.talrarex.util;

public class ActivityVariable {
}
