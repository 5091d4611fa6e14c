/*
 * Lists on-site detection tasks fetched from a server, and opens a photo screen for the task whose
 * button is tapped. Each onResume reads the login user's code and the server address from the
 * application object, shows a progress dialog and starts a GetSceneTasksThread on a new thread.
 * That thread reports back through handler. Message 0 carries an error text for a toast. Message 1
 * carries a serialized PersonTaskList, which replaces the list's adapter. Rows are built by
 * DetectTaskListAdapter, which reuses row views through ViewHolder.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.PersonTask;
import com.example.classes.PersonTaskList;
import com.example.database.DataBase;
import com.example.myThread.GetSceneTasksThread;
import com.example.mytools.UtilTool;

//现场检测任务列表
public class SceneTaskListActivity extends Activity {
	
	private ListView listView;
	private String token;
	private String address = "";
	private DetectTaskListAdapter adap;
	/**
	 * Opened once in onCreate and passed to every fetch thread.
	 */
	private DataBase db;
	private ProgressDialog mDialog;
	private ImageButton back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.activity_scenetasklist);
		Log.i("SceneTaskListActivity", "SceneTaskListActivity->onCreate");
		db=new DataBase(this);

		back = (ImageButton) this.findViewById(R.id.btn_scenetasklistback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) this.findViewById(R.id.scenetasklist);
		// The empty view shows while no adapter is set or the adapter has no rows.
		listView.setEmptyView(this.findViewById(R.id.empty));
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Token and address are read again on each resume, so a change of login or server address
		// is picked up on return to this screen.
		AppData ad = (AppData)this.getApplication();
		token=ad.getLoginUser().getCode();
		address=ad.getAddress();

	    this.getData();
	
	}


	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread and may touch views and the dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {   
			switch (msg.what) {   
			case 0: 
				// Both outcomes close the progress dialog that getData opened.
				mDialog.cancel();
				Bundle bundle =msg.getData();
				Toast.makeText(getApplicationContext(), bundle.getString("error"), Toast.LENGTH_SHORT).show();
			
				break;   
			case 1: 
				mDialog.cancel();
				Bundle b =msg.getData();
				PersonTaskList dataList=(PersonTaskList) b.getSerializable("PersonTaskList");		       
		        // A fresh adapter is built on each successful fetch rather than updating the old
		        // one.
		        adap=new DetectTaskListAdapter(dataList);
		        listView.setAdapter(adap);

			  break;
			}
		}
	};
	
	private void getData() {
		// One dialog is reused across fetches; it is not shown while the activity is finishing,
		// and not shown a second time while already visible.
		if (mDialog==null)
			mDialog=new ProgressDialog(this);
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		if (!this.isFinishing())
		{
			if (!mDialog.isShowing())
				mDialog.show();
		}
	     	
		// Each call starts a new thread, so every return to the screen triggers a new fetch.
		new Thread(new GetSceneTasksThread(address,token,handler,db)).start();

	}
	 public class DetectTaskListAdapter extends  BaseAdapter {  
		 
		 	private PersonTaskList dataList;
		    private LayoutInflater mLayoutInflater = LayoutInflater.from(SceneTaskListActivity.this);   
		    public DetectTaskListAdapter(PersonTaskList dataList) 
		    {  
		    	this.dataList = dataList;
		    }
		  
		    @Override   
		    public int getCount() {  
		     return dataList.size();   
		    } 
		  
		    @Override   
		    public Object getItem(int position) {  
		     return dataList.get(position);   
		    }  
		  
		    @Override   
		    public long getItemId(int position) {  
		     // Row ids are just positions.
		     return position;   
		    }
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder view = null;
				// Inflation and view lookups happen only for new rows; recycled rows get their
				// holder back from the tag.
				if (convertView == null) 
				{
		            convertView = mLayoutInflater.inflate(R.layout.detecttasklist_item, null);  
		            convertView.setBackground(SceneTaskListActivity.this.getResources().getDrawable(R.drawable.sampletype_bg));
		    		view = new ViewHolder();
		    		view.projectName = (TextView) convertView
		    				.findViewById(R.id.tv_detectTaskprojectName);
		    		view.projectAddress = (TextView) convertView
		    				.findViewById(R.id.tv_detectTaskProjectAddress2);
		    		view.reportUnitName = (TextView) convertView
		    				.findViewById(R.id.tv_detectTaskReportUnitName2);

		    		view.projectLinkMan = (TextView) convertView
		    				.findViewById(R.id.tv_projectLinkMan2);

		    		view.projectLinkMobile = (TextView) convertView
		    				.findViewById(R.id.tv_projectLinkMobile2);
		    		
		    		view.pictureCount = (TextView) convertView
		    				.findViewById(R.id.tv_detectTaskPictureCount2);
		    		view.photoCount = (TextView) convertView
		    				.findViewById(R.id.tv_detectTaskPhotoCount2);
		    		view.detectCategory = (TextView) convertView
		    				.findViewById(R.id.tv_detectCategory2);
		    		view.detectPosition = (TextView) convertView
		    				.findViewById(R.id.tv_detectPosition2);
		    		
		    		view.check = (ImageButton) convertView
		    				.findViewById(R.id.bt_detectTaskOperate);

		    		convertView.setTag(view);
				}
				else {
					view = (SceneTaskListActivity.ViewHolder) convertView.getTag();
				}
		        
		        PersonTask job=dataList.get(position);
		        // Name and address pass through UtilTool.getBrief with 17; the other fields are
		        // shown unchanged, with the counts as decimal text.
		        view.projectName.setText(UtilTool.getBrief(job.getProjectName(),17));
		    	view.projectAddress.setText(UtilTool.getBrief(job.getProjectAddress(),17));
		    	view.reportUnitName.setText(job.getReportUnitName());
		    	view.projectLinkMan.setText(job.getProjectLinkMan());
		    	view.projectLinkMobile.setText(job.getProjectLinkMobile());
		    	view.pictureCount.setText(Integer.toString(job.getPictureCount()));
		    	view.photoCount.setText(Integer.toString(job.getPhotoCount()));
		    	view.detectCategory.setText(job.getDetectCategory());
		    	view.detectPosition.setText(job.getDetectPosition());
		        
		    	// Step 4 and all other step ids get the same cama drawable.
		    	switch(job.getStepId())
				{
		    		case 4:
		    			view.check.setImageDrawable(SceneTaskListActivity.this.getResources().getDrawable(R.drawable.cama));
		    			break;
		    		default:
		    			view.check.setImageDrawable(SceneTaskListActivity.this.getResources().getDrawable(R.drawable.cama));
		    				break;
				}		 
				
		    	// The button carries its task in the tag, and the listener reads the tag at click
		    	// time, so a recycled row opens the task it shows now, not the one it was first
		    	// built for.
		    	view.check.setTag(job);
	        	view.check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PersonTask job=(PersonTask)v.getTag();
						Bundle bd = new Bundle();	
			        	// The whole task is passed as a serializable extra under the key
			        	// SceneTaskTakePhotoActivity.DetectTaskGuid.
			        	bd.putSerializable(SceneTaskTakePhotoActivity.DetectTaskGuid, job);
			            Intent intent=new Intent();
			            intent.putExtras(bd);
			    		intent.setClass(SceneTaskListActivity.this, SceneTaskTakePhotoActivity.class);
			    		startActivity(intent);
					}
		        });
		       
				return convertView; 
			}   
		        

		   }
	  /**
	   * Caches one row's child views so findViewById runs only when the row is inflated.
	   */
	  class ViewHolder {
		TextView projectName;
		TextView projectAddress;
		TextView reportUnitName;
		TextView projectLinkMan;
		TextView projectLinkMobile;
		TextView pictureCount;
		TextView photoCount;
		TextView detectCategory;
		TextView detectPosition;
		ImageButton check;
	  }
}
