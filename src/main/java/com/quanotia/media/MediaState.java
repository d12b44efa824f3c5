/*
 * String constants that LiandiMedia stores in playerState; the handler compares them with equals.
 */
package com.quanotia.media;

public class MediaState {

	public static String MEDIA_PLAY = "play";
	public static String MEDIA_PAUSE = "pause";
	public static String MEDIA_STOP = "stop";
	public static String MEDIA_START = "start";
}
