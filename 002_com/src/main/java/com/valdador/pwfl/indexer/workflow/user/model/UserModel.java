package com.valdador.pwfl.indexer.workflow.user.model;

public class UserModel {
}
