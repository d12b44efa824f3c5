/*
 * Composes a question with a type taken from the quesType extra, a text body and up to four
 * photos, then posts them to saveQuestion. Each photo comes from a camera capture or a gallery
 * pick. onActivityResult records its local path in photos and inserts a thumbnail before the add
 * button. do_ask validates the text, Base64-encodes every photo and encrypts the whole payload. On
 * success it sets the change flags on ExchangeActivity and QuestionActivity.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题中心-提问：问题内容和最多四张照片（拍照或从相册选择）
 */
public class ProblemActivity extends Activity {

	/**
	 * Read by check and do_ask.
	 */
	EditText problem_content;
	LinearLayout photos_layout;
	Dialog pictureDialog;
	/**
	 * Replaced by both the success dialog and remind. The remind listener dismisses whichever
	 * dialog is current.
	 */
	MyAlertDialog alertDialog;
	String quesType;
	/**
	 * Set just before the camera is launched. The camera result carries no path, so
	 * onActivityResult request 1 reads the file from here.
	 */
	File cameraFile;
	/**
	 * Local file paths in the order they were added. The count also serves as the insert index for
	 * thumbnails and as the four-photo limit.
	 */
	ArrayList<String> photos = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		// The activity expects a quesType extra. "1" shows 课程交流, "2" shows 其他问题, and any other
		// value shows APP使用小贴士.
		quesType = getIntent().getStringExtra("quesType");
		((TextView) findViewById(R.id.problem_type_text)).setText(quesType.equals("1") ? "课程交流" : quesType.equals("2") ? "其他问题" : "APP使用小贴士");
		problem_content = (EditText) findViewById(R.id.problem_content);
		photos_layout = (LinearLayout) findViewById(R.id.photos_layout);
		pictureDialog = new Dialog(this, R.style.mydialog);
		pictureDialog.setContentView(R.layout.layout_select_picture);
		// One listener serves all three dialog buttons. Each tap first dismisses the dialog, so
		// cancel needs no branch of its own.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pictureDialog.dismiss();
				if (v.getId() == R.id.take_photo) {
					cameraFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					// Request code 1 marks a camera capture, and code 2 below marks a gallery
					// pick. onActivityResult tells them apart by these numbers.
					startActivityForResult(intent, 1);
				} else if (v.getId() == R.id.select_photo) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
				}
			}
		};
		pictureDialog.findViewById(R.id.take_photo).setOnClickListener(listener);
		pictureDialog.findViewById(R.id.select_photo).setOnClickListener(listener);
		pictureDialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
	}

	public void do_back(View v) {
		finish();
	}

	public void add_photo(View v) {
		pictureDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or pick adds nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path;
		if (requestCode == 1) {
			path = cameraFile.getPath();
		} else {
			// For a gallery pick, the returned content URI is resolved to a file path through the
			// media DATA column. Only the first row is read.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			path = cursor.getString(0);
			cursor.close();
		}
		photos.add(path);
		View add_img_btn = findViewById(R.id.add_img_btn);
		ImageView photo = new ImageView(this);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage("file://" + path, photo, ApplicationContext.options);
		// The thumbnail goes to index photos.size() - 1, which keeps earlier photos ahead of the
		// add button. With two photos already shown, the third is inserted at index 2. It copies
		// the add button's layout params so it has the same size.
		photos_layout.addView(photo, photos.size() - 1, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) add_img_btn.getLayoutParams()));
		// The add button is hidden once the fourth photo is added, which enforces the four-photo
		// limit.
		if (photos.size() == 4) {
			add_img_btn.setVisibility(View.GONE);
		}
	}

	public void do_ask(View v) {
		if (check().length() > 0) {
			remind(check());
			return;
		}
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("typeId", quesType);
			internal.put("content", problem_content.getText().toString());
			JSONArray img = new JSONArray();
			for (String path : photos) {
				// Each photo is embedded as a Base64 string inside the JSON before encryption, so
				// the request size grows with every image.
				img.put(encodeBase64File(path));
			}
			internal.put("img", img);
			String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", encry);
			data.put("ts", "1413791674");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/saveQuestion.do", params, new ResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					Log.i("问答吧发布问题接口", internal.toString());
					if (response.getInt("result") == 1000) {
						// These static flags mark the question lists as changed.
						ExchangeActivity.isChanged = true;
						QuestionActivity.isChange = true;
						// This uses the plain MyAlertDialog, unlike remind, so the page is left
						// after the confirmation.
						alertDialog = new MyAlertDialog(ProblemActivity.this, R.style.mydialog, "问题发布成功");
						alertDialog.show();
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(ProblemActivity.this);
					} else {
						remind(internal.getString("errorMessage"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ProblemActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 提示后留在本页（MyAlertDialog默认的确定会关闭提问页） */
	private void remind(String text) {
		alertDialog = new MyAlertDialog(this, text, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	private String check() {
		String result = "";
		if (problem_content.getText().toString().trim().length() == 0) {
			result = "问题内容不能为空";
		} else if (problem_content.getText().toString().length() > 200) {
			result = "问题内容不能超过200个字符";
		}
		return result;
	}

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
