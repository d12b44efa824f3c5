/*
 * Shows a paged list of questions fetched from the server, loading more on pull, and lets the user
 * follow, report, reply to or open each one. Every request builds an internal JSON object and
 * encrypts it with StringUtils.encryptDES using the key saved in the jsjp_info preferences. It is
 * sent with a fixed ts value as the data parameter through HttpUtils, and each reply is decrypted
 * with the same key and branched on result. Each row's views are tagged with that row's
 * JSONObject, so click handlers change the shared object in place and then redraw. Paging lives in
 * pageNum and list, and the static isChanged flag decides whether onResume reloads.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Activity {
    private PullToRefreshListView listExchange;
    /**
     * Backing list, shared by reference with the adapter; getQues appends each page to it, and
     * onResume or a pull from the start clears it.
     */
    private List<JSONObject> list;
    ExchangeAdapter adapter;
    TextView title;
    /**
     * When true, the next onResume clears the list and reloads page one. init sets it true so the
     * first resume always loads, and because it is public static, code outside this class can set
     * it to force a reload.
     */
    public static boolean isChanged = true;
    /**
     * The question last opened for details or reply. It is the same instance held in list, so
     * changes made to it show in its row on the next redraw.
     */
    public static JSONObject current_ques = null;
    /**
     * Shown when onResume starts a reload, and dismissed by either callback of getQues.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before init, which looks up views by id.
        setContentView(R.layout.activity_exchange);
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraw the existing rows on every return, so changes made to the row objects while this
        // screen was hidden become visible.
        if (list.size() > 0) {
            adapter.notifyDataSetChanged();
        }
        if (isChanged) {
            // Reset before getQues so the request asks for page one; the list is cleared so that
            // page is not appended after stale rows.
            pageNum = 1;
            list.clear();
            progressDialog.show();
            getQues();
            // Cleared as soon as the asynchronous request starts rather than when it finishes, so
            // a second resume during loading does not start another request.
            isChanged = false;
        }
    }

    public void do_back(View v) {
        finish();
    }

    /**
     * Opens ProblemActivity to ask a new question. quesType comes from the displayed title: "课程交流"
     * gives 1, "其他问题" gives 2 and any other title gives 0.
     */
    public void show_problem(View v) {
        Intent intent = new Intent(this, ProblemActivity.class);
        if (title.getText().toString().equals("课程交流")) {
            intent.putExtra("quesType", "1");
        } else if (title.getText().toString().equals("其他问题")) {
            intent.putExtra("quesType", "2");
        } else {
            intent.putExtra("quesType", "0");
        }
        startActivity(intent);
    }

    /**
     * Opens the detail screen for the tapped row, and v must carry the row JSONObject as its tag.
     * fromActivity is the incoming chain with ExchangeActivity; appended, and do_focus later
     * searches that chain for TipsActivity.
     */
    public void show_problem_detial(View v) {
        Intent intent = new Intent(this, ProblemDetailsActivity.class);
        try {
            // If getString throws here, the typeId, fromActivity and current_ques steps are
            // skipped, but the detail screen still starts.
            intent.putExtra("questionId", ((JSONObject) v.getTag()).getString("questionId"));
            intent.putExtra("typeId", getIntent().getStringExtra("typeId"));
            intent.putExtra("fromActivity", getIntent().getStringExtra("fromActivity") + "ExchangeActivity;");
            current_ques = (JSONObject) v.getTag();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (title.getText().toString().equals("课程交流")) {
            intent.putExtra("quesType", "1");
        } else if (title.getText().toString().equals("其他问题")) {
            intent.putExtra("quesType", "2");
        } else {
            intent.putExtra("quesType", "0");
        }
        startActivity(intent);
    }

    /**
     * Toggles following for the tapped question. temp is the row's own JSONObject, so the callback
     * can update the row in place.
     */
    public void do_focus(View v) {
        final JSONObject temp = (JSONObject) v.getTag();
        RequestParams params = new RequestParams();
        JSONObject internal = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            internal.put("type", "1");
            internal.put("refId", temp.getString("questionId"));
            // controlType sends the current state: 1 when isAttention is true, 0 otherwise.
            internal.put("controlType", temp.getBoolean("isAttention") ? 1 : 0);
            Log.i("request", internal.toString());
            // An exception here is only printed, so the post below still goes out with whatever
            // data holds.
            String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
            data.put("internal", encry);
            data.put("ts", "1413791674");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", data.toString());
        HttpUtils.post(this, HttpUtils.baseurl + "/app/foucsQuestion.do", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject internal = null;
                try {
                    // The payload is decrypted before result is checked, so the error branch can
                    // show its errorMessage.
                    internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
                    Log.i("2.1.20问答吧对问题进行关注、评论点赞的接口", internal.toString());
                    if (response.getInt("result") == 1000) {
                        // The server's status, not the local toggle, becomes the new isAttention,
                        // and the count moves by one in the matching direction. For example,
                        // questionFocus 5 becomes 6 with status true and 4 with status false.
                        temp.put("isAttention", internal.getBoolean("status"));
                        temp.put("questionFocus", internal.getBoolean("status") ? temp.getInt("questionFocus") + 1 : temp.getInt("questionFocus") - 1);
                        // When this screen was reached through TipsActivity, the same change is
                        // copied into TipsActivity.tipJson and its current reply panel, using the
                        // same b1 and blue versus b and grey styling as getView, so that screen
                        // matches.
                        if (getIntent().getStringExtra("fromActivity") != null && getIntent().getStringExtra("fromActivity").contains("TipsActivity")) {
                            TipsActivity.tipJson.put("isAttention", internal.getBoolean("status"));
                            TipsActivity.tipJson.put("questionFocus", internal.getBoolean("status") ? TipsActivity.tipJson.getInt("questionFocus") + 1 : TipsActivity.tipJson.getInt("questionFocus") - 1);
                            if (internal.getBoolean("status")) {
                                ((ImageView) TipsActivity.current_reply_pannel.findViewById(R.id.focus_ico)).setImageResource(R.drawable.b1);
                                ((TextView) TipsActivity.current_reply_pannel.findViewById(R.id.questionFocus)).setText("已关注(" + TipsActivity.tipJson.getString("questionFocus") + ")");
                                ((TextView) TipsActivity.current_reply_pannel.findViewById(R.id.questionFocus)).setTextColor(getResources().getColor(R.color.blue));
                            } else {
                                ((ImageView) TipsActivity.current_reply_pannel.findViewById(R.id.focus_ico)).setImageResource(R.drawable.b);
                                ((TextView) TipsActivity.current_reply_pannel.findViewById(R.id.questionFocus)).setText("关注(" + TipsActivity.tipJson.getString("questionFocus") + ")");
                                ((TextView) TipsActivity.current_reply_pannel.findViewById(R.id.questionFocus)).setTextColor(getResources().getColor(R.color.grey));
                            }
                        }
                        // Redraw so the row rebuilds its focus icon and count from the updated
                        // temp.
                        adapter.notifyDataSetChanged();
                    } else if (response.getInt("result") == 1002) {
                        LoginActivity.loginOut(ExchangeActivity.this);
                    } else {
                        Toast.makeText(ExchangeActivity.this, internal.getString("errorMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ExchangeActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens ReplyActivity for the tapped question with refType 1 and the same fromActivity chain
     * as show_problem_detial, and remembers the row in current_ques.
     */
    public void do_reply(View v) {
        Intent intent = new Intent(this, ReplyActivity.class);
        try {
            intent.putExtra("refId", ((JSONObject) v.getTag()).getString("questionId"));
            intent.putExtra("fromActivity", getIntent().getStringExtra("fromActivity") + "ExchangeActivity;");
            Log.i("-----aaaaaaa", getIntent().getStringExtra("fromActivity") + "ExchangeActivity;");
            current_ques = (JSONObject) v.getTag();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("refType", "1");
        startActivity(intent);
    }

    /**
     * Reports the tapped question for the stored userId. On success the row's isReport takes the
     * server's value.
     */
    public void do_report(View v) {
        RequestParams params = new RequestParams();
        JSONObject internal = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null));
            internal.put("typeId", "1");
            internal.put("quesId", ((JSONObject) v.getTag()).getString("questionId"));
            Log.i("request", internal.toString());
            String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
            data.put("internal", encry);
            data.put("ts", "1413791674");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", data.toString());
        HttpUtils.post(this, HttpUtils.baseurl + "/app/personReport.do", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject internal = null;
                try {
                    internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
                    Log.i("2.1.29问答吧对问题进行举报的接口", internal.toString());
                    if (response.getInt("result") == 1000) {
                        ((JSONObject) v.getTag()).put("isReport", internal.getBoolean("isReport"));
                        // Redraw so the row's report icon, label and colour switch according to
                        // isReport.
                        adapter.notifyDataSetChanged();
                    } else if (response.getInt("result") == 1002) {
                        LoginActivity.loginOut(ExchangeActivity.this);
                    } else {
                        Toast.makeText(ExchangeActivity.this, internal.getString("errorMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ExchangeActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run before any onResume, since it creates progressDialog, list and adapter, which
     * onResume and getQues use.
     */
    private void init() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("数据加载中...");
        progressDialog.setCancelable(true);
        // Both fields are static, so this forces the first onResume to load page one and drops any
        // question remembered by an earlier instance.
        isChanged = true;
        current_ques = null;
        listExchange = (PullToRefreshListView) findViewById(R.id.list_exchange);
        // Only pulling from the end is enabled, so a pull loads the next page.
        listExchange.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listExchange.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only a pull from the start resets paging. Under the PULL_FROM_END mode set
                // above, this branch is not taken, and each pull appends.
                if (listExchange.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    pageNum = 1;
                    list.clear();
                }
                getQues();
            }
        });
        title = (TextView) findViewById(R.id.title);
        // The title text also decides quesType in show_problem and show_problem_detial.
        title.setText(getIntent().getStringExtra("title"));
        // Creating list after the listener works because the listener only reads list when the
        // user pulls.
        list = new ArrayList<JSONObject>();
        adapter = new ExchangeAdapter(this, list);
        listExchange.setAdapter(adapter);
    }

    private void setListener() {
    }

    /**
     * Next page to request. It starts at 1, moves forward only when a page returns items, and is
     * reset to 1 whenever list is cleared.
     */
    int pageNum = 1;

    /**
     * Requests page pageNum for the typeId and subTypeId from the launching Intent, then appends
     * the returned questionInfo items to list.
     */
    private void getQues() {
        RequestParams params = new RequestParams();
        JSONObject internal = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            internal.put("typeId", getIntent().getStringExtra("typeId"));
            internal.put("subTypeId", getIntent().getStringExtra("subTypeId"));
            internal.put("pageNum", pageNum);
            Log.i("request", internal.toString());
            String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
            data.put("internal", encry);
            data.put("ts", "1413791674");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", data.toString());
        HttpUtils.post(this, HttpUtils.baseurl + "/app/questionInfo.do", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject internal = null;
                try {
                    internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
                    Log.i("2.1.19专业问题交流区/其他问题交流区接口", internal.toString());
                    if (response.getInt("result") == 1000) {
                        // Items are appended as they come; each must carry the keys getView reads,
                        // or that row stops binding partway.
                        JSONArray array = internal.getJSONArray("questionInfo");
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                        listExchange.onRefreshComplete();
                        // Trace: if page 1 returns 10 items, the list holds 10 and pageNum becomes
                        // 2. If page 2 then returns none, pageNum stays 2 and a no-more toast
                        // shows. An empty first page shows the no_ques view instead.
                        if (array.length() > 0) {
                            findViewById(R.id.no_ques).setVisibility(View.GONE);
                            pageNum++;
                        } else {
                            if (pageNum == 1) {
                                findViewById(R.id.no_ques).setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(ExchangeActivity.this, "没有更多问题", 2000).show();
                            }
                        }
                    } else if (response.getInt("result") == 1002) {
                        LoginActivity.loginOut(ExchangeActivity.this);
                    } else {
                        // Any other result code is only logged, and the list is left as it was.
                        Log.i("2.1.19专业问题交流区/其他问题交流区接口", internal.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every result code or caught parse error, so the pull indicator and
                // the progress dialog close in each case.
                listExchange.onRefreshComplete();
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ExchangeActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
                // The failure path closes the same indicators so the list is not left loading.
                listExchange.onRefreshComplete();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Holds the same List reference as the activity, so appends or clears there show here once
     * notifyDataSetChanged is called.
     */
    class ExchangeAdapter extends BaseAdapter {
        public Context context;
        public List<JSONObject> list;

        public ExchangeAdapter(Context context, List<JSONObject> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one question row, reusing convertView when given. Every field is set again on each
         * call because a recycled view still shows its previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_exchange_list, null);
            }
            try {
                int i;
                JSONObject ques = list.get(position);
                ((TextView) convertView.findViewById(R.id.questionText)).setText(ques.getString("questionText"));
                // isAttention picks the filled icon, the 已关注 label and blue; otherwise it uses the
                // plain icon, the 关注 label and grey.
                if (ques.getBoolean("isAttention")) {
                    ((ImageView) convertView.findViewById(R.id.focus_ico)).setImageResource(R.drawable.b1);
                    ((TextView) convertView.findViewById(R.id.questionFocus)).setText("已关注(" + ques.getString("questionFocus") + ")");
                    ((TextView) convertView.findViewById(R.id.questionFocus)).setTextColor(getResources().getColor(R.color.blue));
                } else {
                    ((ImageView) convertView.findViewById(R.id.focus_ico)).setImageResource(R.drawable.b);
                    ((TextView) convertView.findViewById(R.id.questionFocus)).setText("关注(" + ques.getString("questionFocus") + ")");
                    ((TextView) convertView.findViewById(R.id.questionFocus)).setTextColor(getResources().getColor(R.color.grey));
                }
                ((ImageView) convertView.findViewById(R.id.report_ico)).setImageResource(ques.getBoolean("isReport") ? R.drawable.a1 : R.drawable.a);
                ((TextView) convertView.findViewById(R.id.report_num)).setText(ques.getBoolean("isReport") ? "已举报" : "举报");
                ((TextView) convertView.findViewById(R.id.report_num)).setTextColor(getResources().getColor(ques.getBoolean("isReport") ? R.color.blue : R.color.grey));
                ((TextView) convertView.findViewById(R.id.questionReply)).setText("回复(" + ques.getString("questionReply") + ")");
                // The row layout holds four image slots. The first loop loads each URL, prefixed
                // with HttpUtils.serverIP, and shows the slot and tags it with an ImageHolder for
                // show_photo_more. The second loop hides the remaining slots.
                LinearLayout imgs = (LinearLayout) convertView.findViewById(R.id.ques_imgs);
                for (i = 0; i < list.get(position).getJSONArray("questionImage").length(); i++) {
                    ImageLoader.getInstance().displayImage(HttpUtils.serverIP + ques.getJSONArray("questionImage").getString(i), (ImageView) imgs.getChildAt(i), ApplicationContext.options);
                    // A URL beyond the last slot has no child view, so it is neither shown nor
                    // tagged.
                    if (imgs.getChildAt(i) != null) {
                        imgs.getChildAt(i).setVisibility(View.VISIBLE);
                        ImageHolder holder = new ImageHolder();
                        holder.index = i;
                        holder.questionImage = list.get(position).getJSONArray("questionImage");
                        imgs.getChildAt(i).setTag(holder);
                    }
                }
                // Example: two images leave slots 2 and 3 invisible while keeping their space.
                // With none, all four slots are hidden and the container is then removed entirely.
                for (i = list.get(position).getJSONArray("questionImage").length(); i < 4; i++) {
                    imgs.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                if (list.get(position).getJSONArray("questionImage").length() == 0) {
                    imgs.setVisibility(View.GONE);
                } else {
                    imgs.setVisibility(View.VISIBLE);
                }
                ((TextView) convertView.findViewById(R.id.questionText)).setTag(ques);
                // The click handlers above read this object back through v.getTag() and cast it to
                // JSONObject.
                convertView.findViewById(R.id.focus).setTag(ques);
                convertView.findViewById(R.id.reply).setTag(ques);
                convertView.findViewById(R.id.report).setTag(ques);
            } catch (JSONException e) {
                // A missing key stops binding at that point, so the rest of a recycled view keeps
                // its previous row's content.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Tag for an image slot: the question's full image array plus that slot's position in it, so
     * the photo viewer can open at the tapped image.
     */
    class ImageHolder {
        JSONArray questionImage;
        int index = 0;
    }

    /**
     * Opens PhotoActivity with all of the question's images as full URLs and starts at the tapped
     * slot's index. v must carry an ImageHolder tag, which getView sets only on filled slots.
     */
    public void show_photo_more(View v) {
        Intent intent = new Intent(this, PhotoActivity.class);
        ArrayList<String> urls = new ArrayList<String>();
        JSONArray array = ((ImageHolder) v.getTag()).questionImage;
        for (int i = 0; i < array.length(); i++) {
            try {
                urls.add(HttpUtils.serverIP + array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("index", ((ImageHolder) v.getTag()).index);
        startActivity(intent);
    }
}
