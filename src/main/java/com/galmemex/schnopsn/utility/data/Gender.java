/*
 * Converts between gender code strings and button indices 0, 1 and 2, with index 2 and UNSPECIFIED
 * as the fallback for anything else.
 */
package com.galmemex.schnopsn.utility.data;

import com.galmemex.schnopsn.utility.SchnopsnLog;

public class Gender {

	private String code;
	private int btnIndex;

	public Gender(int index, String code) {
		this.code = code;
		this.btnIndex = index;
	}

	public String getCode() {
		return code;
	}

	public int getIndex() {
		return btnIndex;
	}

	/**
	 * Keeps the given code even when it is unknown: fromCode("X") logs an error and yields index 2
	 * with code "X".
	 */
	public static Gender fromCode(String code) {
		int index = getGenderIndex(code);
		return new Gender(index, code);
	}

	/**
	 * Any index other than 0 or 1 becomes 2, so fromIndex(7) yields index 2 with code UNSPECIFIED.
	 */
	public static Gender fromIndex(int index) {
		String code;
		if (index==0){
			code = "FEMALE";
		} else if (index==1){
			code = "MALE";
        } else {
			code = "UNSPECIFIED";
			index=2;
		}
		return new Gender(index, code);
	}

	public static int getGenderIndex(String code) {
		int index = 2;
		if (code == null) {
			return index;
		}
		if (code.equals("FEMALE")) {
			index = 0;
		} else if (code.equals("MALE")) {
			index = 1;
		} else if (code.equals("UNSPECIFIED")) {
			index = 2;
		} else {
		    SchnopsnLog.e("Unknown gender code'" + code + "'");
        }
		return index;
	}

}
