package com.talrarex.util;

public class ProcessSearchExtras {
}
