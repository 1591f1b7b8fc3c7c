/*
 * Holds an integer code with a text label; both are set once in the constructor and afterwards can
 * only be read.
 */
package com.dalnetra;

public class CodeLabel{
	private int code;
	private String label;
	public CodeLabel(int code, String label){
		this.code = code;
		this.label = label;
	}
	public int getCode(){
		return code;
	}
	public String getLabel(){
		return label;
	}
}
