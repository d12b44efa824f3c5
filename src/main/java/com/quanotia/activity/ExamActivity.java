/*
 * Runs a timed exam screen. It loads a question bank from a JSON file in storage and shows, one at
 * a time, the questions whose ids come in the launching Intent. On confirm it marks the picked and
 * correct options, and on the last question of a type 1 exam it posts the encrypted answers to the
 * server. The fields current_position, answerslist and choicesView carry state across views. Every
 * move between questions calls setContentView and then init(), which finds all views again. A
 * Handler loop ticks a countdown once a second and shows a timeout dialog when time runs out.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.domain.ChoiceItem;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamActivity extends Activity{
	/**
	 * Root object parsed from the bank file; its "exams" array becomes questions.
	 */
	JSONObject question_text;
	JSONArray questions;
	JSONObject current_que;
	/**
	 * Option views of the shown question, in display order, each tagged with a ChoiceItem.
	 */
	List<View> choicesView = new ArrayList<View>();
	/**
	 * Option labels by position, so a question can have at most four answers.
	 */
	String[] nums = {"A","B","C","D"};
	MyAlertDialog alertDialog;
	MyAlertDialog timeoutDialog;
	Button pre_que_btn;
	Button next_que_btn;
	TextView answer_text;
	LinearLayout choices_layout;
	/**
	 * Picked option ids, each followed by "#", e.g. "7#9#".
	 */
	String myanswerid = "";
	String correct_answerid = "";
	String correct_answer = "";
	String[] queid_list;
	int moni_time;
	boolean isPartrait = true;//true-竖屏
	/**
	 * Index into queid_list of the question on screen.
	 */
	int current_position = 0;
	/**
	 * Confirmed answers in the order sure() added them; init() reads index current_position as the
	 * saved answer for that question.
	 */
	List<MyAnswer> answerslist = new ArrayList<MyAnswer>();
	public String dateformat(long time) {
		long hour = 0;
		long minute = 0;
		long second = 0;
		StringBuffer stringBuffer = new StringBuffer();
		String hourStr = "00";
		String minuteStr = "00";
		String secondStr = "00";

		// Zero or negative time stays "00:00:00". For 3725000 ms: 1 hour, leaving 125000; 2
		// minutes, leaving 5000; 5 seconds, giving "01:02:05".
		if (time > 0) {
			hour = time / (60 * 60 * 1000);
			hourStr = zeroFill(hour);

			hour = time % (60 * 60 * 1000);
			minute = hour / (60 * 1000);
			minuteStr = zeroFill(minute);

			hour = hour % (60 * 1000);
			second = hour / 1000;
			secondStr = zeroFill(second);
		}
		stringBuffer.append(hourStr).append(":").append(minuteStr).append(":")
				.append(secondStr);
		return stringBuffer.toString();
	}

	/**
	 * 给一位数的数值前边补0
	 * 
	 * @param num
	 *            ：传入的数值
	 * @return ：返回一个长度为2的字符串，即位数 例如： 传入：8 返回：08; 传入：18 返回：18;
	 */
	private String zeroFill(long num) {
		String numStr = null;
		// Zero or negative values give "00"; values of 100 or more keep all their digits.
		if (num <= 0) {
			numStr = "00";
		} else {
			numStr = num < 10 ? "0" + num : String.valueOf(num);
		}
		return numStr;
	} 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks the layout for the current orientation; init() then finds its views by id.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.activity_exam_landscape);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.activity_exam);
		}
		
		//获取考试json
		File file = new File(StorageUtils.getStorageFile()+"/jsjp/temp");
		try {
			FileInputStream fin = new FileInputStream(file);
			// The buffer is sized from available() and filled by a single read of the whole file.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String  res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			question_text = new JSONObject(res);
			questions = question_text.getJSONArray("exams");
		} catch (FileNotFoundException e) {
			Log.i("题库", "没有找到题库文件");
		} catch (IOException e) {
			Log.i("题库", e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any failure above leaves questions null, so the screen closes before it reads the Intent
		// extras.
		if (questions == null) {
			Toast.makeText(this, "没有找到题库文件", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		String queids = getIntent().getExtras().getString("examIdList");
		// Drops the first and last characters (the brackets) and splits on commas, e.g.
		// "[12,15,20]" gives "12", "15", "20".
		queid_list = queids.substring(1, queids.length()-1).split(",");
		String testtime = getIntent().getExtras().getString("testTime");
		// testTime is in minutes: "45" becomes 2700000 ms.
		moni_time = Integer.valueOf(testtime)*60*1000;
		// Starts the countdown loop in sHandler.
		sHandler.sendEmptyMessage(1);
		alertDialog = new MyAlertDialog(this, R.style.mydialog, "还没选择选项！");
		
		init();
	}
	
	/**
	 * Call this after each setContentView, since it finds every view again and fills the fresh
	 * layout for current_position. The correct-answer strings are reset so init_sure() can append
	 * to them.
	 */
	public void init(){
		((TextView)findViewById(R.id.test_time)).setText(dateformat(moni_time));
		correct_answerid = "";
		correct_answer = "";
		pre_que_btn = (Button) findViewById(R.id.pre_que);
		next_que_btn = (Button) findViewById(R.id.next_que);
		((TextView)findViewById(R.id.test_count)).setText((current_position+1)+"/"+queid_list.length);
		if(current_position == 0){
			pre_que_btn.setClickable(false);
			pre_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			pre_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		}else{
			pre_que_btn.setClickable(true);
			pre_que_btn.setTextColor(getResources().getColor(R.color.blue));
			pre_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}
		
		// Next is enabled only if an answer is saved for this position, so the user must confirm
		// before moving on.
		if(answerslist.size()-current_position >= 1){
			next_que_btn.setTextColor(getResources().getColor(R.color.blue));
			next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
			next_que_btn.setClickable(true);
		}else if(answerslist.size()-current_position < 1){
			next_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			next_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
			next_que_btn.setClickable(false);
		}
		// On the last question the button reads "提交", which show_next_que() checks to submit
		// instead of advancing.
		if(queid_list.length-current_position == 1){
			next_que_btn.setText("提交");
		}
		
		choices_layout = (LinearLayout) findViewById(R.id.choices_layout);
		answer_text = (TextView)findViewById(R.id.answer_text);
		// Clears the old list; choices_layout comes from a new layout and starts empty.
		choicesView.removeAll(choicesView);
		
		try {
			current_que = null;
			// Linear search by id; if ids repeat, the last match wins.
			for(int i=0;i<questions.length();i++){
				if(questions.getJSONObject(i).getString("id").equals(queid_list[current_position])){
					current_que = questions.getJSONObject(i);
				}
			}
			if(current_que != null){
				String ques_type = "";
				if(current_que.getInt("examType") == 0){
					ques_type = "(单选题)";
				}else if(current_que.getInt("examType") == 1){
					ques_type = "(多选题)";
				}else{
					ques_type = "(判断题)";
				}
				((TextView)findViewById(R.id.que_title)).setText(ques_type+current_que.getString("content"));
				 				//0 文字 1 图片
				if(current_que.getInt("contentType") == 1){
					findViewById(R.id.que_img).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(current_que.getString("img"), (ImageView)findViewById(R.id.que_img), ApplicationContext.options);
				}
				// Each option view stores its isAnswer flag and id in a ChoiceItem tag that
				// do_select(), sure() and init_sure() read later.
				for(int i=0;i<current_que.getJSONArray("answers").length();i++){
					View view = getLayoutInflater().inflate(R.layout.item_choice, null);
					JSONArray answers = current_que.getJSONArray("answers");
					((TextView)view.findViewById(R.id.choice_content)).setText(answers.getJSONObject(i).getString("optionDesc"));
					((TextView)view.findViewById(R.id.choice_num)).setText(nums[i]);
					ChoiceItem choiceItem = new ChoiceItem(answers.getJSONObject(i).getString("isAnswer"), answers.getJSONObject(i).getString("id"));
					view.setTag(choiceItem);
					//给每个选项赋值-为1为正确答案
					choicesView.add(view);
					choices_layout.addView(view);
				}
			}else{
				Toast.makeText(this, "题库中找不到此题", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When the question was already answered, its saved ids are restored and init_sure() shows
		// the result again without the user.
		if(answerslist.size()-current_position >= 1){
			myanswerid = answerslist.get(current_position).myanswer;
			init_sure();
		}
			
	}
	public void do_back(View v){
		finish();
	}
	//选择
	public void do_select(View v){
		try {
			// Multiple choice toggles only the tapped option. Single choice and true/false first
			// clear all options through init_choice().
			if(current_que.getInt("examType") == 1){//多选
				if(!((ChoiceItem)v.getTag()).isIschecked()){
					((View)v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.green_round);
				}else{
					((View)v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.round);
				}
			}else{//单选或者判断
				init_choice();
				((View)v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.green_round);
			}
			((ChoiceItem)v.getTag()).setIschecked(!((ChoiceItem)v.getTag()).isIschecked());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//选择的时候把其他的设为白色
	private void init_choice(){
		for(int i=0;i<choicesView.size();i++){
			((View)choicesView.get(i).findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.round);
			((ChoiceItem)choicesView.get(i).getTag()).setIschecked(false);
		}
	}
	//确定
	public void sure(View v){
		
		try {
			// Builds the id string from the checked options in layout order, the same order
			// init_sure() uses for correct_answerid.
			myanswerid = "";
			for (int i=0;i<current_que.getJSONArray("answers").length();i++){
				
					if(((ChoiceItem)choices_layout.getChildAt(i).getTag()).isIschecked()){
						myanswerid+=((ChoiceItem)choices_layout.getChildAt(i).getTag()).getId()+"#";
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Nothing checked shows the "not chosen yet" dialog and records nothing.
		if(myanswerid.length() == 0){
			alertDialog.show();
		}else{
			// init_sure() runs first so correct_answerid is filled before it goes into the
			// MyAnswer.
			init_sure();
			MyAnswer myAnswer = new MyAnswer(queid_list[current_position], myanswerid, correct_answerid);
			answerslist.add(myAnswer);
		}
		
	}
	//确定后设置颜色
	private void init_sure(){
		// Locks every option against clicks and marks correct ones green with a tick. Options the
		// user picked that are wrong get orange with a cross.
		for(int i=0;i<choicesView.size();i++){
			choicesView.get(i).setClickable(false);
			if(((ChoiceItem)choicesView.get(i).getTag()).getIsAnswer().equals("1")){
				((View)choicesView.get(i).findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.green_round);
				//找出正确答案id
				((ImageView)choicesView.get(i).findViewById(R.id.yes_no)).setImageResource(R.drawable.pic_yes);
				// correct_answerid and correct_answer grow in option order, e.g. correct options
				// at positions 0 and 2 with ids 7 and 9 give "7#9#" and "AC".
				correct_answerid += (((ChoiceItem)choicesView.get(i).getTag()).getId())+"#";
				correct_answer += nums[i];
			}else{
				((View)choicesView.get(i).findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.round);
				// Wrapping both sides in "#" matches whole ids only, so "#8#" is not found in
				// "#18#".
				if(("#"+myanswerid).contains("#"+((ChoiceItem)choicesView.get(i).getTag()).getId()+"#")){
					((View)choicesView.get(i).findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.orange_round);
					((ImageView)choicesView.get(i).findViewById(R.id.yes_no)).setImageResource(R.drawable.pic_no);
				}
			}
		}
		// Exact string match: since both strings list ids in option order, they are equal only
		// when the same options were picked.
		if(myanswerid.equals(correct_answerid)){
			answer_text.setText("[恭喜回答正确]");
			answer_text.setTextColor(getResources().getColor(R.color.green));
		}else{
			answer_text.setText("[错误.正确答案:"+correct_answer+"]");
			answer_text.setTextColor(getResources().getColor(R.color.red));
		}
		findViewById(R.id.answer_text).setVisibility(View.VISIBLE);
		findViewById(R.id.why).setVisibility(View.VISIBLE);
		findViewById(R.id.why_title).setVisibility(View.VISIBLE);
		findViewById(R.id.submit_btn).setVisibility(View.GONE);
		next_que_btn.setTextColor(getResources().getColor(R.color.blue));
		next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		next_que_btn.setClickable(true);
	}
	//上一题
	public void show_pre_que(View v){
		
			// Nothing bounds this; it relies on the previous button being unclickable at position
			// 0.
			current_position-=1;
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				setContentView(R.layout.activity_exam_landscape);
			}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				setContentView(R.layout.activity_exam);
			}
			init();
	}
	//重做
	public void reshow_que(View v){
		// Reloads the same question. A saved answer for this position is shown again as already
		// confirmed.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.activity_exam_landscape);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.activity_exam);
		}
		init();
	}
	//下一题||提交
	public void show_next_que(View v){
		// The button's own text decides between advancing and submitting.
		if(!(((TextView)v).getText().equals("提交"))){
			
				current_position+=1;
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					setContentView(R.layout.activity_exam_landscape);
				}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					setContentView(R.layout.activity_exam);
				}
				init();
		}else{
			// Only exam type 1 submits; for other types the submit tap does nothing here.
			if(getIntent().getExtras().getInt("type") == 1){//正式考试,保存考试结果到服务器
				saveTestPaper();
			}
		}
	}
	//考完
	public void show_complete(View v){
		Intent intent = new Intent(ExamActivity.this, CompleteAllActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//方向一得改变就 重新显示布局
		if(findViewById(R.id.reTest_btn) == null){
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				
				setContentView(R.layout.activity_exam_landscape);
			}else{
				setContentView(R.layout.activity_exam);
			}
			init();
		}
	}
	
	private void saveTestPaper(){
		/**
		 * internal:{"testpaperId":"试卷ID","examIdList":["题目ID","题目ID"],"testTime":"考试时间","annswers":{"考试ID":"答案ID#答案ID","考试ID":"答案ID#答案ID"}}
		 */
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// Maps each answered question id to its "#"-ended option ids.
			JSONObject annswers = new JSONObject();
			for(int i=0;i<answerslist.size();i++){
				annswers.put(answerslist.get(i).id, answerslist.get(i).myanswer);
			}
			internal.put("testpaperId", getIntent().getExtras().getString("testpaperId"));
			internal.put("examIdList", getIntent().getExtras().getString("examIdList"));
			internal.put("testTime", "08分09秒");
			internal.put("annswers", annswers);
			Log.i("request", internal.toString());
			// The JSON is DES-encrypted with the key stored in the "jsjp_info" preferences and
			// sent as data.internal.
			String src = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", src);
			data.put("ts", "1413791674");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		params.put("data", data.toString());
		HttpUtils.post(ExamActivity.this, HttpUtils.baseurl+"/app/saveTestPaper.do", params, new ResponseHandler(this){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// The reply's internal field is decrypted with the same key before the result
					// code is read.
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), ExamActivity.this.getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					// "1000" means saved: it sets a flag on MPlayerActivity, shows the server
					// message and closes. 1002 logs the user out. Any other code only logs
					// errorMessage.
					if(response.getString("result").equals("1000")){
						MPlayerActivity.fromActivity = "ExamActivity:true";
						Log.i("测试---2.1.10	保存考试结果", internal.toString()+MPlayerActivity.fromActivity+System.currentTimeMillis());
						Toast.makeText(ExamActivity.this, internal.getString("message"), Toast.LENGTH_LONG).show();
						ExamActivity.this.finish();
					}else if(response.getInt("result") == 1002){
						LoginActivity.loginOut(ExamActivity.this);
					}else{
						Log.i("2.1.10保存考试结果", internal.getString("errorMessage"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ExamActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Drops pending ticks so the countdown stops reposting once the screen is gone.
		sHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * One confirmed answer: the question id, the picked ids and the correct ids, each list ending
	 * in "#".
	 */
	class MyAnswer{
		String id;
		String myanswer;
		String correctanswer;
		public MyAnswer(String id,String myanswer,String correctanswer){
			this.id = id;
			this.myanswer = myanswer;
			this.correctanswer = correctanswer;
		}
	}
	Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick shows the remaining time, subtracts one second and posts itself again a
			// second later. It stops once the layout lacks test_time.
			if (msg.what == 1) {
				if (findViewById(R.id.test_time) != null) {
					// With 2000 ms left it shows 00:00:02, 00:00:01 and 00:00:00. The value then
					// falls to -1000, which sends message 2.
					if (moni_time >= 0) {
						((TextView) findViewById(R.id.test_time))
								.setText(dateformat(moni_time));
						moni_time = moni_time - 1000;
						sHandler.sendEmptyMessageDelayed(1, 1000);
					} else {
						sHandler.sendEmptyMessage(2);
					}
				}
			}else if(msg.what == 2){
				if(ExamActivity.this != null){
					// The dialog is built and shown only once; its button closes the exam.
					if(timeoutDialog == null){
						timeoutDialog = new MyAlertDialog(ExamActivity.this, "考试时间到，请下次把握好考试时间！", "确定", new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								timeoutDialog.dismiss();
								finish();
							}
						});
						timeoutDialog.show();
					}
				}
			}
		};
	};
	
}
