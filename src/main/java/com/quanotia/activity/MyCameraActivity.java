/*
 * Runs a camera screen that photographs the user and has a server check the photo before the user
 * may go on. take_photo starts the capture. The jpeg callback rotates the image by the angle the
 * accelerometer listener last chose and saves it to filePath. It then starts a chain of posts:
 * init_data, then checkplanNode, then faceVerify through handler message 1. Each post encrypts its
 * JSON with a key read from preferences and decrypts the reply's internal field. Failures along
 * the chain end in handler message 2, which hides the progress dialog and offers the retry dialog.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facepp.error.FaceppParseException;
import com.facepp.http.HttpRequests;
import com.facepp.http.PostParameters;
import com.milelio.jsjp.R;
import com.quanotia.custom.MyDialog;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.quanotia.utils.WindowUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCameraActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, Camera.AutoFocusCallback {
	SurfaceView mySurfaceView;
	SurfaceHolder holder;
	Camera myCamera;

	Bitmap resultbm;
	OrientationEventListener myorientation;
	/**
	 * Degrees the captured image is turned before saving. Only the accelerometer listener sets it,
	 * to 0, 90, 180 or 270; it stays 90 until the first reading.
	 */
	int rate = 90;

	/**
	 * Temporary JPEG written by the jpeg callback, then read and deleted by faceVerify.
	 */
	String filePath;

	ProgressDialog progressDialog;
	MyDialog retryDialog;

	ImageView head_box;

	boolean isClicked = false;

	/**
	 * Receives the JPEG bytes from takePicture on the main thread and turns them into the file
	 * that the request chain later uploads.
	 */
	Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				resultbm = BitmapFactory.decodeByteArray(data, 0, data.length);
				Matrix m = new Matrix();
				// createBitmap sizes the output to the rotated bounds and places them at the
				// origin, so the pivot does not shift the image. At 90 or 270 a 640x480 capture
				// becomes 480x640.
				m.setRotate(rate, resultbm.getWidth(), resultbm.getHeight());
				resultbm = Bitmap.createBitmap(resultbm, 0, 0,
						resultbm.getWidth(), resultbm.getHeight(), m, true);

				File file = new File(filePath);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				resultbm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				// Only the file is used from here on, so the bitmap is freed at once.
				resultbm.recycle();

				// Starts the request chain while the progress dialog shown by take_photo stays up.
				init_data();
			} catch (Exception e) {
				e.printStackTrace();
				// A decode, rotate or write failure skips the network chain and goes straight to
				// the retry state.
				handler.sendEmptyMessage(2);
			}
		}
	};

	/*
	 * 感应器
	 */
	private SensorManager sm;

	/**
	 * Chooses the save rotation and the on-screen layout from gravity on the x and y axes. Gravity
	 * is about 9.8, so 7 means the device is tilted mostly onto that axis.
	 */
	final SensorEventListener myAccelerometerListener = new SensorEventListener() {

		// 复写onSensorChanged方法
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float X_lateral = sensorEvent.values[0];
				float Y_longitudinal = sensorEvent.values[1];

				// Example: x = 9.5 gives rate 0 with the left layout. x = 2 and y = 9.6 falls to
				// the last branch, giving 270 and the centre layout. y below -7 sets 90 and leaves
				// the layout as it was.
				if (X_lateral > 7) {
					rate = 0;
					show_left();
				} else if (X_lateral < -7) {
					rate = 180;
					show_right();
				} else {
					if (Y_longitudinal < -7) {
						rate = 90;
					} else {
						rate = 270;
						show_center();
					}

				}

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};


	/**
	 * Built on the main thread, so messages sent from network callbacks or worker threads run
	 * their dialog and request work there. Message 1 continues to face verification. Message 2 is
	 * the common failure path.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				faceVerify();
				break;
			case 2:
				progressDialog.dismiss();
				retryDialog.show();
				break;
			default:
				break;
			}
		}
	};

	/*
	 * 人脸验证
	 */
	public void faceVerify(){
		// Sends the saved photo as Base64 inside an encrypted JSON body. The file is deleted as
		// soon as it is read, so every retry needs a new capture.
		RequestParams params = new RequestParams();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		

		try {
			obj.put("imageBase64Str", ProblemActivity.encodeBase64File(filePath));
			new File(filePath).delete();
			
			String jiamiString = StringUtils
					.encryptDES(
							obj.toString(),
							this.getSharedPreferences("jsjp_info", MODE_PRIVATE)
									.getString("key", null));
			obj2.put("internal", jiamiString);
			obj2.put("ts", "1413791674");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Encoding and encryption errors above are only logged, and the post still goes out with
		// whatever obj2 holds at that point, possibly just {}.
		params.put("data", obj2.toString());
		HttpUtils.post(
				this,
				HttpUtils.baseurl + "/app/faceVerify.do",
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {

							// Dismissed before parsing, so a parse error that reaches message 2
							// dismisses an already hidden dialog.
							progressDialog.dismiss();
							JSONObject jsonObject = new JSONObject(
									StringUtils.decryptDES(response
											.getString("internal"),
											MyCameraActivity.this
													.getSharedPreferences(
															"jsjp_info", MODE_PRIVATE)
													.getString("key", null)));
							// Both levels must pass: the outer result must be 1000, then the
							// decrypted code must be 00.
							if (response.getString("result").equals("1000")) {
								Log.i("测试---2.1.14人脸识别接口",
										jsonObject.toString());
								if(jsonObject.getString("code").equals("00")){
									// Cleared so the player screen no longer asks for a face
									// check, then this screen closes.
									MPlayerActivity.isShowFace = false;
									Toast.makeText(MyCameraActivity.this, "人脸验证成功！",
											Toast.LENGTH_LONG).show();
									finish();
								}else{
									retryDialog.show();	
									Toast.makeText(
											MyCameraActivity.this,
											jsonObject
													.getString("errorMessage"),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Log.i("2.1.14人脸识别接口",
										jsonObject.toString());
								retryDialog.show();

							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply whose internal field is missing or cannot be decrypted into
							// an object ends here, even with HTTP success.
							handler.sendEmptyMessage(2);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						handler.sendEmptyMessage(2);
						Toast.makeText(MyCameraActivity.this,
								HttpUtils.net_error, Toast.LENGTH_LONG).show();
					}

				});
	}
	
	
	/**
	 * Sets up the dialogs, the surface callbacks and the accelerometer. The camera itself opens
	 * only later, in surfaceCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_mycamera);
		// Lives in the app's private files directory, so no external storage is needed for the
		// capture.
		filePath = getFilesDir() + "/wjh.jpg";

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("人脸识别中...");
		progressDialog.setCancelable(false);

		mySurfaceView = (SurfaceView) this.findViewById(R.id.preview);
		holder = mySurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mySurfaceView.setOnClickListener(this);

		sm = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		sm.registerListener(myAccelerometerListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		// The activity is passed in as the click listener, and onClick below acts only on
		// sure_btn.
		retryDialog = new MyDialog(this, R.style.mydialog, "人脸识别失败，是否重试？",
				this, "重试");
		retryDialog.setCancelable(false);

		head_box = (ImageView) findViewById(R.id.head_box);

	}

	/**
	 * 2.1.4 获取课程树，成功后检查计划节点
	 */
	private void init_data() {
		RequestParams params = new RequestParams();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();

		try {
			// Needs the personPlanId extra. With no extras the resulting exception is caught
			// below, and an empty body is still posted.
			obj.put("personPlanId",
					getIntent().getExtras().getString("personPlanId"));
			 Log.i("request", obj.toString());
			String jiamiString = StringUtils
					.encryptDES(
							obj.toString(),
							this.getSharedPreferences("jsjp_info", MODE_PRIVATE)
									.getString("key", null));
			obj2.put("internal", jiamiString);
			obj2.put("ts", "1413791674");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("data", obj2.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/courseTree.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {

							String jiemi = StringUtils.decryptDES(
									response.getString("internal"),
									MyCameraActivity.this.getSharedPreferences(
											"jsjp_info", MODE_PRIVATE).getString("key",
											null));
							if (response.getString("result").equals("1000")) {
								// Parsed only to confirm that the decrypted body is a JSON array.
								// Anything else throws and falls through to message 2.
								new JSONArray(jiemi);
								Log.i("测试---2.1.4\t获取课程树接口", "成功");
								// The course tree content itself is not kept; success just moves
								// on to the plan node check with isModify 0.
								checkplanNode("0");
							} else {
								progressDialog.dismiss();
								retryDialog.show();
								JSONObject jsonObject = new JSONObject(jiemi);
								Log.i("2.1.4获取课程树接口",
										jsonObject.getString("errorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						handler.sendEmptyMessage(2);
						Toast.makeText(MyCameraActivity.this,
								HttpUtils.net_error, Toast.LENGTH_LONG).show();
					}

				});
	}

	/**
	 * Posts the isModify flag. A 1000 result hands control to faceVerify through handler message 1
	 * rather than a direct call.
	 */
	private void checkplanNode(String isModify) {
		RequestParams params = new RequestParams();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();

		
		try {
			obj.put("isModify", isModify);
			 Log.i("request", obj.toString());
			String jiamiString = StringUtils
					.encryptDES(
							obj.toString(),
							this.getSharedPreferences("jsjp_info", MODE_PRIVATE)
									.getString("key", null));
			obj2.put("internal", jiamiString);
			obj2.put("ts", "1413791674");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		params.put("data", obj2.toString());
		HttpUtils.post(this,
				HttpUtils.baseurl + "/app/checkPlanNode.do",
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {

							// Decrypted before the result check, so an undecryptable reply fails
							// through message 2 even when the result is 1000.
							JSONObject jsonObject = new JSONObject(
									StringUtils.decryptDES(response
											.getString("internal"),
											MyCameraActivity.this
													.getSharedPreferences(
															"jsjp_info", MODE_PRIVATE)
													.getString("key", null)));
							if (response.getString("result").equals("1000")) {
								Log.i("测试---2.1.5\t计划节点接口",
										"成功");
								handler.sendEmptyMessage(1);

							} else {
								progressDialog.dismiss();
								retryDialog.show();
								Log.i("2.1.5计划节点接口",
										jsonObject.getString("errorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						handler.sendEmptyMessage(2);
						Toast.makeText(MyCameraActivity.this,
								HttpUtils.net_error, Toast.LENGTH_LONG).show();
					}

				});
	}
	
	
	/**
	 * Left tilt: only the left button group shows, with the left caption and head mask.
	 */
	public void show_left() {
		findViewById(R.id.left_btns).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_btns).setVisibility(View.GONE);
		findViewById(R.id.right_btns).setVisibility(View.GONE);

		ImageView bottomText = (ImageView) findViewById(R.id.bottom_text);
		bottomText.setImageResource(R.drawable.pic_text_left);
		ImageView headBox = (ImageView) findViewById(R.id.head_box);
		headBox.setImageResource(R.drawable.head_mask_left);
	}

	/**
	 * Right tilt: only the right button group shows, with the right caption.
	 */
	public void show_right() {
		findViewById(R.id.left_btns).setVisibility(View.GONE);
		findViewById(R.id.bottom_btns).setVisibility(View.GONE);
		findViewById(R.id.right_btns).setVisibility(View.VISIBLE);

		ImageView bottomText = (ImageView) findViewById(R.id.bottom_text);
		bottomText.setImageResource(R.drawable.pic_text_right);
		ImageView headBox = (ImageView) findViewById(R.id.head_box);
		headBox.setImageResource(R.drawable.head_mask_left);
	}

	/**
	 * Upright layout: the bottom buttons show with the default caption and the centred head mask.
	 */
	public void show_center() {
		findViewById(R.id.left_btns).setVisibility(View.GONE);
		findViewById(R.id.bottom_btns).setVisibility(View.VISIBLE);
		findViewById(R.id.right_btns).setVisibility(View.GONE);

		ImageView bottomText = (ImageView) findViewById(R.id.bottom_text);
		bottomText.setImageResource(R.drawable.text);
		ImageView headBox = (ImageView) findViewById(R.id.head_box);
		headBox.setImageResource(R.drawable.head_mask);
	}

	/**
	 * Sensor updates stop while the screen is hidden, and onResume registers them again.
	 */
	@Override
	public void onPause() {
		sm.unregisterListener(myAccelerometerListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		sm.registerListener(myAccelerometerListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Runs after surfaceCreated has opened the camera, which must not be null here. It applies the
	 * JPEG format and a fixed picture size, then starts the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Camera.Parameters params = myCamera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);
		 RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
		 mySurfaceView.getLayoutParams();
		 // Gives the preview a 3:4 portrait shape to match the 640x480 picture. Example: a
		 // 1080-wide screen gets 1080 / 0.75 = 1440 pixels of height.
		 lparams.height = (int) (WindowUtils.getWidth() / 0.75);
		 mySurfaceView.setLayoutParams(lparams);
		 params.setPictureSize(640, 480);
		myCamera.setParameters(params);
		myCamera.startPreview();
	}

	/**
	 * Opens a camera only when none is held. With fewer than two cameras it warns and opens the
	 * default camera; otherwise it opens index 1.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 相机尚未打开时才打开，没有前置摄像头时使用默认摄像头
		if (myCamera == null) {
			if (Camera.getNumberOfCameras() < 2) {
				Toast.makeText(MyCameraActivity.this, "抱歉，您的设备没有前置摄像头", Toast.LENGTH_LONG)
						.show();
				myCamera = Camera.open();
			} else {
				myCamera = Camera.open(1);
			}
			try {
				myCamera.setPreviewDisplay(holder);
				// This turns only the on-screen preview. Captured JPEG bytes keep the sensor's
				// orientation, which is why the jpeg callback rotates by rate itself.
				myCamera.setDisplayOrientation(90);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releasing the camera and clearing the field lets the next surfaceCreated open it again when
	 * the screen returns.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		myCamera.stopPreview();
		myCamera.release();
		myCamera = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure_btn) {
			// takePicture leaves the preview stopped, so a retry must restart it before the next
			// capture.
			myCamera.startPreview();
			retryDialog.dismiss();
		}
	}

	/**
	 * 关闭该页面
	 * 
	 * @param v
	 */
	public void do_back(View v) {
		finish();
	}

	/**
	 * Left empty; take_photo does not wait for this callback.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	/**
	 * 拍照
	 * 
	 * @param v
	 */
	public void take_photo(View v) {
		// Shows the progress dialog, which blocks the user until the chain ends. It then asks for
		// focus and captures right away, without waiting for the focus result.
		progressDialog.show();
		myCamera.autoFocus(this);
		myCamera.takePicture(null, null, jpeg);
	}

	/**
	 * 上传图片检测人脸，检测到人脸时发送消息1，否则发送消息2
	 */
	private void getFaceInfo(final Bitmap bitmap) {
		// Needs mounted external storage, otherwise it shows a toast and returns. Detection runs
		// on a new thread and reports through the handler: message 1 when at least one face is
		// found, message 2 when none is.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(MyCameraActivity.this, "没有内存卡", Toast.LENGTH_LONG).show();
			return;
		}

		new Thread(new Runnable() {

			public void run() {
				HttpRequests httpRequests = new HttpRequests(
						"YOUR_API_KEY",
						"YOUR_API_SECRET", true, false);

				// scale down to at most 600px
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				float max = Math.max(bitmap.getWidth(), bitmap.getHeight());
				// Shrinks so the longer side is at most 600 but never enlarges. Example: 640x480
				// gives scale 600/640 = 0.9375, so 600x450, while a 500x400 image keeps scale 1.
				float scale = Math.min(1, 600 / max);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap imgSmall = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				imgSmall.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] array = stream.toByteArray();
				imgSmall.recycle();
				try {
					// detect
					JSONObject result = httpRequests
							.detectionDetect(new PostParameters().setImg(array));
					Log.i("faceinfo", result.toString());
					if (result.getJSONArray("face").length() != 0)
						handler.sendEmptyMessage(1);
					else
						handler.sendEmptyMessage(2);
				} catch (FaceppParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	
	/**
	 * bitmap to base64
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String bitmapToBase64(Bitmap bitmap) {

		// Returns null for a null bitmap. Otherwise it returns the full-quality JPEG encoded with
		// Base64.DEFAULT, which wraps lines.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray
				// still works afterwards.
				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * base64 to bitmap
	 * 
	 * @param base64Data
	 * @return
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
		// Base64.decode throws on malformed input, and BitmapFactory returns null when the bytes
		// are not a decodable image.
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

}
