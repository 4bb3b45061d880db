package com.talrarex.util;

public class UserViewData {
}
