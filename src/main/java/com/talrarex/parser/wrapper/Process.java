package com.talrarex.parser.wrapper;

/**
 * The translation key of a process definition (see XpdlKey); the keys of its activities, data fields and
 * participants are made from it.
 */
public class Process extends XpdlKey {

	Process(String key) {
		super(key);
	}
}
