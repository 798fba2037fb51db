package com.prinevia.cloud;

/**
 * Mutable string pair. Equality is by identity, since equals isn't overridden.
 */
public class KeyValue {

	public String key;
	public String value;

	public KeyValue( String key, String value) {
		this.key = key;
		this.value = value;
	}
}
