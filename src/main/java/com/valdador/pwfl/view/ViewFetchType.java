package com.valdador.pwfl.view;

/**
 * Which saved views a listing returns: the user's private ones, the public ones, or both.
 */
public enum ViewFetchType {
	PRIVATE,
	PUBLIC,
	ALL
}
