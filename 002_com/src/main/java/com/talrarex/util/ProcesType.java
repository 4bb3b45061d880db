package com.talrarex.util;

public class ProcesType {
}
