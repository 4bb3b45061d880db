package com.talrarex.util;

public class HistorySearchResult {
}
