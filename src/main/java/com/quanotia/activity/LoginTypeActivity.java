/*
 * Sizes four tiled buttons and a center button from the screen width when the screen opens;
 * tapping a button writes a type taken from its tag into LoginActivity's static fields and closes
 * the screen.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.milelio.jsjp.R;

public class LoginTypeActivity extends Activity {

	Context context;
	Button btn_center, btn_jspx, btn_jxjy, btn_qynx, btn_aqjs;
	int width = 0;
	/**
	 * Ten density-independent pixels converted to physical pixels, used as the gap between tiles.
	 */
	float ten_dp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_type);
		context = this;
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		ten_dp = getResources().getDisplayMetrics().density
				* 10;

		btn_center = (Button) findViewById(R.id.btn_center);
		btn_jspx = (Button) findViewById(R.id.btn_jspx);
		btn_jxjy = (Button) findViewById(R.id.btn_jxjy);
		btn_qynx = (Button) findViewById(R.id.btn_qynx);
		btn_aqjs = (Button) findViewById(R.id.btn_aqjs);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) btn_jspx
				.getLayoutParams();
		// With a 1080-pixel width and density 3, ten_dp is 30 and a third of the remaining space
		// is (1080-90)/3 = 330, so this wide tile is 660 wide and 660/400*190 = 313 high.
		params1.width = (int) ((width - ten_dp * 3) / 3 * 2);
		params1.height = (int) ((width - ten_dp * 3) / 3 * 2 / 400 * 190);
		Log.e("", params1.width + "--" + params1.height + "--" + ten_dp);
		btn_jspx.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_jxjy
				.getLayoutParams();
		// Narrow tiles take one third (330 in the example above) and are 330/190*350 = 607 high.
		params2.width = (int) ((width - ten_dp * 3) / 3);
		params2.height = (int) ((width - ten_dp * 3) / 3 / 190 * 350);
		btn_jxjy.setLayoutParams(params2);

		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) btn_qynx
				.getLayoutParams();
		params3.width = (int) ((width - ten_dp * 3) / 3);
		params3.height = (int) ((width - ten_dp * 3) / 3 / 190 * 350);
		btn_qynx.setLayoutParams(params3);

		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) btn_aqjs
				.getLayoutParams();
		params4.width = (int) ((width - ten_dp * 3) / 3 * 2);
		params4.height = (int) ((width - ten_dp * 3) / 3 * 2 / 400 * 190);
		btn_aqjs.setLayoutParams(params4);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn_center
				.getLayoutParams();
		// The center button fills the space left between the tiles: in the example that is
		// 660-30-330 = 300 wide and 607-313-30 = 264 high.
		params.width = (int) (params1.width - ten_dp - params2.width);
		params.height = (int) (params2.height - params1.height - ten_dp);
		btn_center.setLayoutParams(params);
	}

	public void do_click(View v) {

		// The tag is split by position: the first two characters become the user type, the
		// character at index 2 is skipped, and the rest becomes the type name, so every tag needs
		// at least three characters.
		LoginActivity.usertype = v.getTag().toString().substring(0, 2);
		LoginActivity.typename = v.getTag().toString().substring(3);
		finish();

	}

}
