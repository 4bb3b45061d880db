package com.talrarex.util;

public class SearchTaskProcessesBean {
}
