/*
 * Stand-in for the face detection service's request parameters: only the image that
 * MyCameraActivity sets.
 */
package com.facepp.http;

public class PostParameters {
	private byte[] img;

	public PostParameters setImg(byte[] img) {
		this.img = img;
		return this;
	}

	public byte[] getImg() {
		return img;
	}
}
