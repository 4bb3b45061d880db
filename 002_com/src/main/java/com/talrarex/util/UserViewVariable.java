package com.talrarex.util;

public class UserViewVariable {
}
