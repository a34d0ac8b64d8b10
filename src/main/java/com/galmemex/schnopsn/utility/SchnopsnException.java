/*
 * Checked exception that carries only a message.
 */
package com.galmemex.schnopsn.utility;

public class SchnopsnException extends Exception {

	private static final long	serialVersionUID	= 7261350194880310992L;

	public SchnopsnException(String arg0) {
		super( arg0 );
	}
}
