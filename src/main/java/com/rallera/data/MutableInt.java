/*
 * Wraps one int, given at construction, so every holder of the instance sees a value another sets.
 */
package com.rallera.data;

/**
 * An int that several holders share and change in place.
 */
public class MutableInt {

	private int intValue;

	public MutableInt(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}
}
