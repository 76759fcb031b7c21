/*
 * Wraps one boolean so every holder of the instance sees changes made through the others.
 */
package com.rallera.data;

/**
 * A flag that several threads share and change in place; false at first.
 */
public class MutableBoolean {

	private boolean bool;

	public boolean isBool() {
		return bool;
	}

	public void setBool(boolean bool) {
		this.bool = bool;
	}
}
