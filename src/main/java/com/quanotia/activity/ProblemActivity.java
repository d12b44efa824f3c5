package com.quanotia.activity;

import android.app.Activity;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ProblemActivity extends Activity {

	/** 把文件内容编码为Base64字符串 */
	public static String encodeBase64File(String path) throws IOException {
		File file = new File(path);
		byte[] buffer = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < buffer.length) {
				int n = in.read(buffer, read, buffer.length - read);
				if (n < 0) break;
				read += n;
			}
		} finally {
			in.close();
		}
		return Base64.encodeToString(buffer, Base64.DEFAULT);
	}
}
