package com.talrarex.util;

public class ActionButtons {
}
