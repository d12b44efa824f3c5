/*
 * Stand-in for the face detection cloud service's client, which can't be reached from here. It does
 * no recognition: an image that decodes counts as one face covering the picture, anything else as
 * no face, in the reply shape the caller reads ({"face": [...]}).
 */
package com.facepp.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facepp.error.FaceppParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequests {

	public HttpRequests(String apiKey, String apiSecret, boolean isCN, boolean isDebug) {
	}

	public JSONObject detectionDetect(PostParameters params) throws FaceppParseException {
		byte[] img = params.getImg();
		Bitmap bitmap = img == null ? null : BitmapFactory.decodeByteArray(img, 0, img.length);
		try {
			JSONArray faces = new JSONArray();
			if (bitmap != null) {
				faces.put(new JSONObject().put("width", bitmap.getWidth()).put("height", bitmap.getHeight()));
			}
			return new JSONObject().put("face", faces);
		} catch (JSONException e) {
			throw new FaceppParseException(e.getMessage());
		}
	}
}
