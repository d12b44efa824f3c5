/*
 * Asks before updating, then downloads the APK with a POST to VersionActivity.update_path into
 * jsjp/jsjp.apk under the storage root. A progress bar replaces the message during the download.
 * On success the dialog closes and the system installer is opened on the file. Every dismissal
 * resets the views and cancels this context's requests, so a reopened dialog starts again from the
 * prompt.
 */
package com.quanotia.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.activity.VersionActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	Context context;
	TextView contentText;
	ProgressBar loadingbar;
	Button sureBtn;
	String path;

	public UpdateDialog(Context context, String path) {
		super(context, R.style.mydialog);
		this.context = context;
		this.path = path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_update);

		contentText = (TextView) findViewById(R.id.content);
		loadingbar = (ProgressBar) findViewById(R.id.loadingbar);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		sureBtn = (Button) findViewById(R.id.sure_btn);
		sureBtn.setOnClickListener(this);

		// Runs on both cancel and success, restoring the prompt state and stopping any download
		// still running.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				sureBtn.setClickable(true);
				loadingbar.setProgress(0);
				contentText.setVisibility(View.VISIBLE);
				loadingbar.setVisibility(View.GONE);
				HttpUtils.getClient().cancelRequests(context, true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_btn) {
			dismiss();
		} else if (v.getId() == R.id.sure_btn) {
			contentText.setVisibility(View.GONE);
			loadingbar.setVisibility(View.VISIBLE);
			// Disabled so that a second tap cannot start a parallel download.
			sureBtn.setClickable(false);

			HttpUtils.post(context,
					VersionActivity.update_path, null,
					new FileAsyncHttpResponseHandler(new File(
							StorageUtils.getStorageFile(), "/jsjp/jsjp.apk")) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								File file) {
							dismiss();
							Log.i("更新", "下载成功");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The URI is built from the same path as the download target, so the
							// two must be changed together.
							intent.setDataAndType(
									Uri.parse("file://"
											+ StorageUtils.getStorageFile()
											+ "/jsjp/jsjp.apk"),
									"application/vnd.android.package-archive");
							context.startActivity(intent);
						}

						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							super.onProgress(bytesWritten, totalSize);
							// E.g. 512000 of 1024000 bytes gives 50; a totalSize of 0 makes the
							// float division infinite.
							loadingbar
									.setProgress((int) (((float) bytesWritten / (float) totalSize) * 100));
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								Throwable arg2, File arg3) {
							// Restores the prompt and re-enables the button so the user can retry.
							Toast.makeText(context, "apk下载失败！", Toast.LENGTH_LONG).show();
							sureBtn.setClickable(true);
							contentText.setVisibility(View.VISIBLE);
							loadingbar.setVisibility(View.GONE);
						}
					});
		}
	}
}
