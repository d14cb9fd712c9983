/*
 * A mutable name/value pair whose fields start as empty strings when built with the no-argument
 * constructor.
 */
package com.sollanor.lib;

/**
 * One name/value row of sys_parameter.
 */
public class Parameter {

	public String parameterName = "";
	public String parameterValue = "";

	public Parameter() {
	}

	public Parameter(String parameterName, String parameterValue) {
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}
}
