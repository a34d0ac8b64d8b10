package com.galmemex.schnopsn.communication.data;

/**
 * An error answer of the server (response tag, numeric code and the text shown to the user).
 */
public class SchnopsnError {

	private String response;
	private int code;
	private String message;

	public SchnopsnError(String response, int code, String message) {
		this.response = response;
		this.code = code;
		this.message = message;
	}

	public String getResponse() {
		return response;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
