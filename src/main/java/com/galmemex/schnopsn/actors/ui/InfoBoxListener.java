/*
 * Callback base for yes/no answers; both methods are empty, so subclasses override only what they
 * need.
 */
package com.galmemex.schnopsn.actors.ui;

public class InfoBoxListener {

	public void yes() {}

	public void no() {}
}
