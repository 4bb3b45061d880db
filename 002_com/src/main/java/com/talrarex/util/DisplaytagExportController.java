package com.talrarex.util;

public class DisplaytagExportController {
}
