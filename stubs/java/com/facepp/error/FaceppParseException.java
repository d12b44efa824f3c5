/*
 * Stand-in for the face detection service's error type (the service itself can't be had here).
 */
package com.facepp.error;

public class FaceppParseException extends Exception {
	public FaceppParseException(String message) {
		super(message);
	}
}
