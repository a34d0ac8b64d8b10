/*
 * Holds one queued info box: title, body, optional image path, tag, answer listener and auto
 * fade-out mode, all set only in the constructor and read through getters.
 */
package com.galmemex.schnopsn.actors.ui;

public class InfoBoxQueueElement {

	private String title;
	private String body;
	private String tag;
	private InfoBoxListener infoBoxListener;

	/**
	 * Three modes for autoFadeOut; the constructor stores any int it is given without checking it
	 * against these.
	 */
	public static final int AUTO_FADE_OUT_NONE = 0;
	public static final int AUTO_FADE_OUT_YES = 1;
	public static final int AUTO_FADE_OUT_NO = 2;
	private int autoFadeOut;

	private String imagePath;

	public InfoBoxQueueElement(String title, String body, String imagePath, InfoBoxListener infoBoxListener, int isAutoFadeOut, String tag) {
		this.title = title;
		this.body = body;
		this.infoBoxListener = infoBoxListener;
		this.autoFadeOut = isAutoFadeOut;
		this.imagePath = imagePath;
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public InfoBoxListener getInfoBoxListener() {
		return infoBoxListener;
	}

	public int getAutoFadeOut() {
		return autoFadeOut;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getTag() {
		return tag;
	}
}
