/*
 * Runs a step-by-step practice quiz. It reads a question bank from a JSON file on storage and
 * takes the question ids from the "ware" extra when type is 2. Each question gets one page in a
 * portrait ViewPager and one in a landscape ViewPager. Choosing sets the ChoiceItem tags on the
 * choice rows, and sure() checks the chosen ids against the correct ones, stores a MyAnswer and
 * adds the next question's pages to both pagers. The progress counter, the page lists and
 * answerslist together decide which page is newest and whether next or submit is enabled. On
 * submit, the share of correct answers goes into static fields of MPlayerActivity and the activity
 * closes.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.MyDialog;
import com.quanotia.domain.ChoiceItem;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity implements ViewPager.OnPageChangeListener {

	ViewPager contentPager;    // 竖屏页view
	ViewPager contentPage_land; //横屏页view
	/**
	 * Portrait pages; index k holds question k, and a page is added only after the question before
	 * it is confirmed.
	 */
	List<View> views = new ArrayList<View>();
	/**
	 * Landscape pages, kept the same length and order as views.
	 */
	List<View> views_land = new ArrayList<View>();

	MyAdapter mAdapter;
	MyAdapter adapter_land;    //横屏内容
	/**
	 * Choice labels by row position, so a question may have at most four answers.
	 */
	String[] num = { "A", "B", "C", "D" };
	
	JSONObject question_text;
	JSONArray questions;
	JSONObject current_que;
	TextView test_title;
	
	/**
	 * Ids of the checked choices of the newest question, each followed by "#", e.g. "12#15#";
	 * rebuilt on each sure() call.
	 */
	String myanswerid = "";
	/**
	 * Ids of the correct choices in the same "#"-ended form, filled by init_sure.
	 */
	String correct_answerid = "";
	String correct_answer = "";  //选项ABCD
	boolean isPartrait = true;
	int current_position = 0;
	/**
	 * Count of question pages built so far; the newest page, and the question being answered, is
	 * at index progress-1.
	 */
	int progress = 0;
	Button next_que_btn;
	Button pre_que_btn;
	/**
	 * Question ids in quiz order; its length is the total shown in the counter.
	 */
	String[] queid_list;
	/**
	 * One MyAnswer per confirmed question in order, so its size is also the index of the first
	 * unconfirmed page.
	 */
	List<MyAnswer> answerslist = new ArrayList<MyAnswer>();
	MyDialog remindDialog;
	MyAlertDialog alertDialog;	
	/**
	 * Stays -1 until getResult counts the correct answers.
	 */
	int correctNum=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_title);
		contentPager = (ViewPager) findViewById(R.id.contentView);
		contentPage_land = (ViewPager) findViewById(R.id.contentView_land);

		// Only the first question's page exists at start; sure() adds the others.
		views.add(getLayoutInflater()
				.inflate(R.layout.activity_test, null));
		mAdapter = new MyAdapter(views);
		contentPager.setAdapter(mAdapter);
		contentPager.setOnPageChangeListener(this);

		views_land.add(getLayoutInflater().inflate(R.layout.activity_test_landscape, null));
		adapter_land = new MyAdapter(views_land);
		contentPage_land.setAdapter(adapter_land);
		contentPage_land.setOnPageChangeListener(this);
		// Only the pager matching the current orientation is shown; onConfigurationChanged swaps
		// them later.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	// 横屏
			contentPager.setVisibility(View.GONE);
			contentPage_land.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
			contentPager.setVisibility(View.VISIBLE);
			contentPage_land.setVisibility(View.GONE);
		}

		File file = new File(StorageUtils.getStorageFile() + "/jsjp/temp");
		try {
			FileInputStream fin = new FileInputStream(file);
			// available() is taken as the whole file length, and the file is read in one call.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String result = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			question_text = new JSONObject(result);
			questions = question_text.getJSONArray("exams");
		} catch (FileNotFoundException e) {
			Log.i("题库", "没有找到题库文件");
		} catch (IOException e) {
			Log.i("题库", e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// questions stays null if the file is missing or cannot be parsed, so the activity closes
		// before any view uses it.
		if (questions == null) {
			Toast.makeText(this, "没有找到题库文件", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		pre_que_btn = (Button) findViewById(R.id.pre_que);
		next_que_btn = (Button) findViewById(R.id.next_que);
		test_title = (TextView) findViewById(R.id.test_title);
		test_title.setText(getIntent().getStringExtra("test_title"));
		
		// For example, "test|3,7,9" becomes ["3","7","9"].
		if(getIntent().getExtras().getInt("type") == 2){
			queid_list = getIntent().getStringExtra("ware").replace("test|","").split(",");
		}
		

		alertDialog = new MyAlertDialog(TestActivity.this,
				R.style.mydialog, "还没选择选项！");
		remindDialog = new MyDialog(TestActivity.this,
				R.style.mydialog, "本次考试记录会清空，是否确认退出？", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						remindDialog.dismiss();
						finish();
					}
				});

		// 初始化
		init(views.get(progress));
		// Both first pages get question 0 while progress is 0; the increment then makes page 0 the
		// newest.
		init(views_land.get(progress));
		progress++;
	}

	/**
	 * Fills page v with the question whose id is queid_list[progress]. It sets the counter, the
	 * title with a type prefix and an optional image, and adds one choice row per answer, tagged
	 * with a ChoiceItem holding its isAnswer flag and id. It is called once per orientation before
	 * progress moves on, so both pages show the same question, and it leaves current_que set to
	 * that question.
	 */
	public void init(View v) {
		TextView test_count = (TextView) v.findViewById(R.id.test_count);
		// With progress 0 and three ids this shows "1/3".
		test_count.setText(progress + 1 + "/" + queid_list.length);
		
		//获取当前题目
		LinearLayout choices_layout = (LinearLayout) v.findViewById(R.id.choices_layout);
		try {
			current_que = null;
			// The scan does not stop at a match, so if ids repeat, the last one wins.
			for(int i=0; i<questions.length(); i++){
				if(questions.getJSONObject(i).getString("id").equals(queid_list[progress])){
					current_que = questions.getJSONObject(i);
				}
			}
			// An id absent from the bank ends the quiz.
			if(current_que == null){
				Toast.makeText(TestActivity.this, "题库中找不到编号为"+queid_list[progress]+"的题目", Toast.LENGTH_LONG).show();
				finish();
				return ;
			}
			String ques_type;
			// examType 0 is single choice, 1 is multiple choice, and any other value is
			// true/false.
			if(current_que.getInt("examType") == 0) ques_type = "(单选题)";
			else if(current_que.getInt("examType") == 1) ques_type = "(多选题)";
			else  ques_type = "(判断题)";
			
			TextView que_title = (TextView) v.findViewById(R.id.que_title);
			que_title.setText(ques_type + current_que.getString("content"));
			// Only contentType 1 shows the image, loaded from the "img" field.
			if(current_que.getInt("contentType") == 1){
				v.findViewById(R.id.que_img).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						current_que.getString("img"),
						((ImageView)v.findViewById(R.id.que_img)),
						ApplicationContext.options);
			}		
			for (int i = 0; i < current_que.getJSONArray("answers").length(); i++) {
				View mView = getLayoutInflater().inflate(R.layout.item_choice, null);				
				JSONArray answers = current_que.getJSONArray("answers");
				((TextView) mView.findViewById(R.id.choice_content)).setText(answers.getJSONObject(i).getString("optionDesc"));
				((TextView) mView.findViewById(R.id.choice_num)).setText(num[i]);				
				ChoiceItem choiceItem = new ChoiceItem(answers
						.getJSONObject(i).getString("isAnswer"), answers
						.getJSONObject(i).getString("id"));
				mView.setTag(choiceItem);
				choices_layout.addView(mView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void do_back(View v) {
		if(answerslist.size()<queid_list.length)
			remindDialog.show();
		else 
			finish();
	}
	
	@Override
	public void onBackPressed() {
		do_back(null);
	}

	/**
	 * Click handler for choice row v on the newest page. For multiple choice it flips that row's
	 * mark. Otherwise it first clears every row on the newest portrait and landscape pages, so v
	 * ends up the only checked row. The tag's checked flag is flipped last. Portrait and landscape
	 * rows have separate tags, so a mark made in one orientation is not seen in the other.
	 */
	public void do_select(View v) {
		try {
			if (current_que.getInt("examType") == 1) {  //多选题
				if(!((ChoiceItem)v.getTag()).isIschecked()){
					((View) v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.green_round);
				} else {
					((View) v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.round);
				}
			} else { //单选题
				//全部选项小圆点初始化
				init_choice((LinearLayout) views.get(progress-1).findViewById(R.id.choices_layout));
				init_choice((LinearLayout) views_land.get(progress-1).findViewById(R.id.choices_layout));
				((View) v.findViewById(R.id.choice_num)).setBackgroundResource(R.drawable.green_round);
			}
			((ChoiceItem)v.getTag()).setIschecked(!((ChoiceItem)v.getTag()).isIschecked());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every row of a choice list to unmarked and unchecked.
	 */
	private void init_choice(LinearLayout choiceslayout){
		for(int i=0; i<choiceslayout.getChildCount(); i++){
			choiceslayout.getChildAt(i).findViewById(R.id.choice_num).setBackgroundResource(R.drawable.round);
			((ChoiceItem)(choiceslayout.getChildAt(i).getTag())).setIschecked(false);
		}		
	}
	
	/**
	 * Confirm handler. It gathers checked ids from the newest page of the current orientation; if
	 * none are checked it only shows the alert. Otherwise both pages reveal the answer, a MyAnswer
	 * is stored, and the quiz either adds the next question's pages or, after the last question,
	 * turns the next button into submit.
	 */
	public void sure(View v) {
		LinearLayout choices_layout = null;
		try {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				choices_layout = (LinearLayout) views_land.get(progress-1).findViewById(R.id.choices_layout);
			} else {
				choices_layout = (LinearLayout) views.get(progress-1).findViewById(R.id.choices_layout);
			}
			//获取我的选项
			myanswerid = "";
			for(int i=0; i<current_que.getJSONArray("answers").length(); i++){ 
				if(((ChoiceItem)choices_layout.getChildAt(i).getTag()).isIschecked()){
					myanswerid += ((ChoiceItem)choices_layout.getChildAt(i).getTag()).getId()+"#";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (myanswerid.length() == 0) {
			alertDialog.show();
		} else {
			// init_sure must run before MyAnswer is built, because it sets correct_answerid.
			init_sure(views.get(progress-1));
			init_sure(views_land.get(progress-1));
			MyAnswer myAnswer = new MyAnswer(queid_list[progress-1], myanswerid, correct_answerid);
			answerslist.add(myAnswer);

			// With three questions, confirming the third leaves progress at 3, equal to the
			// length, so the else branch offers submit.
			if (queid_list.length != progress) {
				View moreView = getLayoutInflater().inflate(R.layout.activity_test, null);
				views.add(moreView);
				// init reads progress as the index of the next question, so progress is raised
				// only after both pages are filled.
				init(moreView);
				mAdapter.notifyDataSetChanged();
				
				View moreView_land = getLayoutInflater().inflate(R.layout.activity_test_landscape, null);
				views_land.add(moreView_land);
				init(moreView_land);
				adapter_land.notifyDataSetChanged();		
				
				next_que_btn.setTextColor(getResources().getColor(R.color.blue));
				next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
				progress++;
			}else{
				next_que_btn.setTextColor(getResources().getColor(R.color.white));
				next_que_btn.setBackgroundResource(R.drawable.blue_button);
				next_que_btn.setText("提交结果");
			}
			// Re-enables next, which onPageSelected turned off while this page was unconfirmed.
			next_que_btn.setClickable(true);
		}

	}

	// 点击“确定后”初始化显示正确答案
	private void init_sure(View v) {
		// Marks an answered page. Every row becomes unclickable. Rows with isAnswer "1" get green
		// and a tick and are added to correct_answerid and correct_answer (e.g. "AC"). Wrongly
		// chosen rows get orange and a cross. Both correct fields are reset here, so the second
		// call for the other orientation rebuilds the same values.
		correct_answerid = "";
		correct_answer = "";  //选项ABCD
		LinearLayout choices_layout = (LinearLayout) v.findViewById(R.id.choices_layout);		
		for (int j = 0; j < choices_layout.getChildCount(); j++) {			
			choices_layout.getChildAt(j).setClickable(false);
			if (((ChoiceItem) (choices_layout.getChildAt(j).getTag())).getIsAnswer().equals("1")) {
				choices_layout.getChildAt(j).findViewById(R.id.choice_num).setBackgroundResource(R.drawable.green_round);
				((ImageView)choices_layout.getChildAt(j).findViewById(R.id.yes_no)).setImageResource(R.drawable.pic_yes);
				correct_answerid += ((ChoiceItem)choices_layout.getChildAt(j).getTag()).getId()+"#";  //多个选项用#连接
				correct_answer += num[j];
			} else {
				choices_layout.getChildAt(j).findViewById(R.id.choice_num).setBackgroundResource(R.drawable.round);
				// The leading "#" makes this match whole ids: for myanswerid "12#", "#12#" does
				// not contain "#2#".
				if(("#"+myanswerid).contains("#"+((ChoiceItem)choices_layout.getChildAt(j).getTag()).getId()+"#")){
					choices_layout.getChildAt(j).findViewById(R.id.choice_num).setBackgroundResource(R.drawable.orange_round);
					((ImageView)choices_layout.getChildAt(j).findViewById(R.id.yes_no)).setImageResource(R.drawable.pic_no);
				}
			}
		}		
		
		TextView answer_text = (TextView)v.findViewById(R.id.answer_text);
		// Both strings list ids in row order, so they are equal exactly when the chosen set equals
		// the correct set.
		if(myanswerid.equals(correct_answerid)){
			answer_text.setText("[恭喜回答正确]");
			answer_text.setTextColor(getResources().getColor(R.color.green));
		} else {
			answer_text.setText("[错误.正确答案:"+correct_answer+"]");
			answer_text.setTextColor(getResources().getColor(R.color.red));
		}		
		
		//显示错因
		v.findViewById(R.id.answer_text).setVisibility(View.VISIBLE);
		v.findViewById(R.id.why).setVisibility(View.VISIBLE);
		v.findViewById(R.id.why_title).setVisibility(View.VISIBLE);
		v.findViewById(R.id.submit_btn).setVisibility(View.GONE);
		
	}

	//上一题
	public void show_pre_que(View v) {  
		// Moves whichever pager is visible back one page.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) //竖屏
			contentPager.setCurrentItem(contentPager.getCurrentItem() - 1);
		else contentPage_land.setCurrentItem(contentPage_land.getCurrentItem() - 1);
	}
	
	public void reshow_que(View v){
		return;
	}
	
	//下一题/提交结果
	public void show_next_que(View v){
		// The button's label picks the branch; onPageSelected and sure() set it to "提交结果" for the
		// last question.
		if (!((TextView) v).getText().equals("提交结果")) {
			if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) //竖屏
				contentPager.setCurrentItem(contentPager.getCurrentItem() + 1);
			else contentPage_land.setCurrentItem(contentPage_land.getCurrentItem() + 1);
		} else {
			// Counted only once; later submits reuse correctNum.
			if(correctNum == -1) getResult();
			// For example, 4 correct out of 5 gives 0.8, which passes and stores 80.
			float res = (float)correctNum / (float)queid_list.length;
			if(res > 0.6){
				MPlayerActivity.fromActivity = "TestActivity:true";
				MPlayerActivity.testResut = (int) (res*100);
			} else {
				MPlayerActivity.testResut = (int) (res*100);
			}
			Log.i("-------",res+"---------------");
			finish();
		}
	}

	public void show_complete(View v) {
		do_back(v);
	}

	public void ask_problem(View v) {
		Intent intent = new Intent(this,ProblemActivity.class);
		startActivity(intent);
	}

	/**
	 * The views in the list are the pages themselves. getCount follows the list size, so
	 * notifyDataSetChanged after an append exposes the new page.
	 */
	class MyAdapter extends PagerAdapter{

		List<View> mList;

		public MyAdapter(List<View> mList){
			this.mList = mList;
		}

		public void setList(List<View> mList){
			this.mList = mList;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			container.addView(mList.get(position));
			return mList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mList.get(position));
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return arg0 == arg1;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Runs for both pagers. Page 0 disables previous. The page at answerslist.size() is the
	 * unconfirmed one, so next is disabled there. The last page shows the submit label and is
	 * enabled once every question is answered.
	 */
	@Override
	public void onPageSelected(int position) {
		if(position == 0){
			pre_que_btn.setClickable(false);
			pre_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			pre_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		} else {
			pre_que_btn.setClickable(true);
			pre_que_btn.setTextColor(getResources().getColor(R.color.blue));
			pre_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}
		if(position == answerslist.size()){
			next_que_btn.setClickable(false);
			next_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			next_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		} else {
			next_que_btn.setClickable(true);
			next_que_btn.setTextColor(getResources().getColor(R.color.blue));
			next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}
		if(position == queid_list.length-1){
			next_que_btn.setText("提交结果");
		}else {
			next_que_btn.setText("下一题");
		}
		if(position == queid_list.length-1 && answerslist.size() == queid_list.length){
			next_que_btn.setClickable(true);
			next_que_btn.setTextColor(getResources().getColor(R.color.white));
			next_que_btn.setBackgroundResource(R.drawable.blue_button);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The switch is skipped when the layout contains a reTest_btn view.
		if(findViewById(R.id.reTest_btn) == null){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //切换为横屏
				// Moves the newly shown pager to the page the hidden one was on, without
				// animation, so the same question stays in view.
				contentPage_land.setCurrentItem(contentPager.getCurrentItem(), false);
				contentPager.setVisibility(View.GONE);
				contentPage_land.setVisibility(View.VISIBLE);
			} else { //切换为竖屏
				contentPager.setCurrentItem(contentPage_land.getCurrentItem(), false);				
				contentPager.setVisibility(View.VISIBLE);
				contentPage_land.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Counts answers whose chosen id string equals the correct id string.
	 */
	private void getResult(){
		correctNum = 0;
		for(int i=0; i<answerslist.size(); i++){
			if(answerslist.get(i).myanswer.equals(answerslist.get(i).correctanswer))
				correctNum++;
		}
	}
	
	class MyAnswer{
		String id;
		String myanswer;
		String correctanswer;
		public MyAnswer(String id, String myanswer, String correctanswer){
			this.id = id;
			this.myanswer = myanswer;
			this.correctanswer = correctanswer;
		}
	}
}
