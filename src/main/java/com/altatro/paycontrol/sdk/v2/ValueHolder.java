/*
 * Holds one string fixed at construction and returns it from getValue.
 */
package com.altatro.paycontrol.sdk.v2;

class ValueHolder {

    public ValueHolder(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }

    private String value;
}
