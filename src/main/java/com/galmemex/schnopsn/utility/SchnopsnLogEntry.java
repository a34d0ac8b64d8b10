/*
 * Holds one log message with its level, epoch-millisecond timestamp and sequence number, and
 * renders them as one newline-terminated line.
 */
package com.galmemex.schnopsn.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SchnopsnLogEntry {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat>	dateFormatter	= new ThreadLocal<SimpleDateFormat>() {

																			@Override
																			protected SimpleDateFormat initialValue() {
																				return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.US );
																			}
																		};

	String												msg;

	long												timestamp;
	long												sequence;

	String												lvl;

	public static SimpleDateFormat getDateFormatter() {
		return dateFormatter.get();
	}

	public SchnopsnLogEntry(String msg, long timestamp, long sequence, String lvl) {
		this.msg = msg;
		this.timestamp = timestamp;
		this.sequence = sequence;
		this.lvl = lvl;
	}

	public SchnopsnLogEntry(String msg, Date date, long sequence, String lvl) {
		// A null date falls back to the current time.
		this(msg, date != null ? date.getTime() : System.currentTimeMillis(), sequence, lvl);
	}

	@Override
	public String toString() {
		// Prints the sequence, " - ", the level, the millisecond-precision timestamp and the
		// message.
		return sequence + " - " + lvl + " " + getDateFormatter().format( new Date( timestamp ) ) + " " + msg + "\n";
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
}
