package com.valdador.pwfl.translation;

/**
 * Where translations are used: SERVER are the texts the server puts into pages, messages and exports.
 */
public enum TranslatorScope {
	SERVER
}
