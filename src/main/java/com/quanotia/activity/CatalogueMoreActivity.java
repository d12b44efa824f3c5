/*
 * Shows the child entries of one catalogue node, read from the shared
 * MPlayerActivity.current_logue array, and lets the user pick one to replay. The node id comes
 * from the launching intent's "id" extra. The entry whose "id" matches supplies the title, and
 * entries whose "pId" matches are inflated as rows. Rows with a lower "sn" than
 * MPlayerActivity.current_sn get a replay button and the row with an equal sn gets a play button,
 * each tagged with its JSON entry. show_catalogue_more writes a replay marker into
 * MPlayerActivity.fromActivity and finishes, leaving the choice in that static field.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.media.MPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueMoreActivity extends Activity {
	LinearLayout catalayout_more_layout;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_catalogue_more);
	init();
    }
    private void  init(){
    	catalayout_more_layout=(LinearLayout)findViewById(R.id.catalogue_more_layout);
	// A JSONException on one entry is caught inside the loop, so only that entry is skipped and
	// the scan goes on.
	for(int i=0;i<MPlayerActivity.current_logue.length();i++){
	    try {
		if(getIntent().getExtras().getInt("id")==MPlayerActivity.current_logue.getJSONObject(i).getInt("id")){
		    ((TextView)findViewById(R.id.catalogue_title)).setText(MPlayerActivity.current_logue.getJSONObject(i).getString("name"));
		}
		if(getIntent().getExtras().getInt("id")==MPlayerActivity.current_logue.getJSONObject(i).getInt("pId")){
		    View v_t_c=getLayoutInflater().inflate(R.layout.third_catalogue, null);
		    ((TextView)v_t_c.findViewById(R.id.name)).setText(MPlayerActivity.current_logue.getJSONObject(i).getString("name"));
		    // Example: with current_sn 5, an entry with sn 3 shows the replay button, sn 5 shows
		    // the play button, and sn 7 shows neither.
		    if(MPlayerActivity.current_sn>MPlayerActivity.current_logue.getJSONObject(i).getInt("sn")){
			v_t_c.findViewById(R.id.third_catalogue_btn).setTag(MPlayerActivity.current_logue.getJSONObject(i));
			v_t_c.findViewById(R.id.third_catalogue_btn).setVisibility(View.VISIBLE);
			//学习了
		    }else if(MPlayerActivity.current_sn==MPlayerActivity.current_logue.getJSONObject(i).getInt("sn")){
			v_t_c.findViewById(R.id.play_btn).setTag(MPlayerActivity.current_logue.getJSONObject(i));
			v_t_c.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
			
		    }//正在学习
		    catalayout_more_layout.addView(v_t_c);
		}
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }
    public void show_catalogue_more(View v){
	try {
	    // Only buttons tagged in init carry a JSONObject. For example, an entry with id 12 yields
	    // "CatalogueMoreActivity:replay12".
	    MPlayerActivity.fromActivity="CatalogueMoreActivity:replay"+((JSONObject)v.getTag()).getString("id");
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	this.finish();
    }
    public void do_back(View v){
	this.finish();
    }
    public void show_person(View v){
	Intent intent=new Intent(this,PersonalActivity.class);
	this.startActivity(intent);
    }
}
