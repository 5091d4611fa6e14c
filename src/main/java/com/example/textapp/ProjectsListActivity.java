/*
 * Shows the logged-in user's projects as an expandable list, with groups drawn from one list of
 * ProjectInfo and children from a parallel list of lists at the same index. Each resume shows a
 * progress dialog and starts GetProjectThread on a background thread; its Message comes back
 * through the handler, which swaps in the new lists, builds a fresh adapter and expands every
 * group. Row buttons and child clicks carry the project name, id and roles in a map tag, and open
 * the sample or witness tab screen depending on the roles. Screen width fixes text size and row
 * height in onCreate, and the first project's roles decide whether row buttons show witness badges
 * with pending counts.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.ProjectInfo;
import com.example.myThread.GetProjectThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectsListActivity extends Activity {
	private ExpandableListView listView;
	private MyExpandableListAdapter adap;

	private ImageButton back;
	private Button sendLocalImage;
	private AppData ad;
	private String token;
	private ProgressDialog mDialog;
	/**
	 * Set true by the handler when the first project's roles contain "见证员"; both row builders read
	 * it to choose between badge icons and the plain quyang icon.
	 */
	private boolean Witnesser=false  ;
	private int screenHeight,screenWidth;
	/**
	 * Defaults for a mid-size screen; onCreate overwrites both from the display width, and
	 * getGenericView is the only place listheight is read.
	 */
	private int textSize=20;
	private int listheight=120;
	private String address="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_projectslist);
		Log.i("ProjectsListActivity", "ProjectsListActivity->onCreate");
		ad = (AppData) getApplication();
		// Login code sent with every project fetch; getLoginUser() must already be set on the
		// application object when this screen opens.
		token = ad.getLoginUser().getCode();
		address=ad.getAddress();
		back = (ImageButton) findViewById(R.id.btn_projectlistback);
		sendLocalImage = (Button) findViewById(R.id.btn_sendImage);
		sendLocalImage.setVisibility(View.GONE);
		listView = (ExpandableListView) findViewById(R.id.projectslist);
		listView.setEmptyView(findViewById(R.id.empty));
		// Reads the tag map from the row's nextStep button, which getChildView sets on every bind,
		// so the map always matches the clicked child; returning false leaves the click
		// unconsumed.
		listView.setOnChildClickListener(new OnChildClickListener() {			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ChildViewHolder childview = (ChildViewHolder) v.getTag();
				@SuppressWarnings("unchecked")
				Map<String, String> tagInfo = (Map<String, String>)childview.nextStep.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("projectName", tagInfo.get("projectName").toString());
				bundle.putString("projectId", tagInfo.get("projectId").toString());
				// split takes a regex, so the pipe is escaped. For roles "试验员|见证员" both labels are
				// present, and the first check wins, sending the user to SampleTabActivity.
				String[] role = tagInfo.get("roles").split("\\|");
				List<String> tempList = Arrays.asList(role);
				if (tempList.contains("试验员")) {
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(ProjectsListActivity.this, SampleTabActivity.class);
					ProjectsListActivity.this.startActivity(intent);
				} else if (tempList.contains("见证员")) {
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(ProjectsListActivity.this, WitnessTabActivity.class);
					ProjectsListActivity.this.startActivity(intent);
				} else {
					Toast.makeText(ProjectsListActivity.this.getApplicationContext(), "您不是此工程的试验员或者见证员！", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		// Width and height are in pixels; height is kept only for the badge text scaling in
		// CaculateSuitableSize.
		Display display = this.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Example: 540 px wide gives 18 and 100; 720 or 1280 keeps the defaults 20 and 120; 1440
		// gives 22 and 140.
		if (screenWidth<=640) {
			textSize=18;
			listheight=100;
		} else if (screenWidth>1280) {
			textSize=22;		
			listheight=140;
		}
		// Publishes the chosen size on the application object so other screens can read the same
		// value.
		ad.setTextSize(textSize);
		// Created here so onResume always has a dialog to dismiss before replacing it.
		mDialog = new ProgressDialog(this);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProjectsListActivity.this.finish();
			}
		});
		
		sendLocalImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsOnlySend", true);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(ProjectsListActivity.this, PictureActivity.class);
				ProjectsListActivity.this.startActivity(intent);
			}
		});
		// Removes the built-in expand arrow; getGroupView draws its own indicator image from
		// isExpanded instead.
		listView.setGroupIndicator(null);
	}

	/**
	 * The list is fetched again every time the screen returns to the foreground, so the
	 * unwitnessed counts update after visiting a project. A new dialog is made per fetch, and the
	 * one before is dismissed first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mDialog.dismiss();
		mDialog = new ProgressDialog(this);
		getData();
	}
	/**
	 * Index i of childPIList holds the children of PIlist entry i; the handler replaces both lists
	 * together on each successful fetch.
	 */
	private List<ProjectInfo> PIlist = new ArrayList<ProjectInfo>();
	private List<List<ProjectInfo>> childPIList = new ArrayList<List<ProjectInfo>>();

	private void getData() {
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在请求服务器数据，请稍候...");
		// Skipped while finishing, so no dialog window is attached to an activity that is going
		// away, and skipped if already visible to avoid a second show.
		if (!this.isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}
		// The worker posts its result to handler, so list and view updates run on the main thread
		// rather than on this new thread.
		new Thread(new GetProjectThread(address, token,
				handler)).start();
	}

	/**
	 * Built at field initialisation on the main thread, so it uses that thread's looper. what 1
	 * carries the project lists; what 0 carries an "error" text for a toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mDialog.cancel();
				Bundle data = msg.getData();
				// "datalist" must hold two entries: index 0 the group list and index 1 the list of
				// child lists; the raw casts are unchecked and fail only when an element is used.
				ArrayList list = data.getParcelableArrayList("datalist");
				PIlist = (List) list.get(0);
				childPIList = (List) list.get(1);
				// The list already shows the empty view set in onCreate; only its text changes
				// here.
				if (PIlist.size()==0) {
					TextView empty_tv = (TextView) findViewById(R.id.empty);
					empty_tv.setText("没有相关数据");
				} 
				if (PIlist.size()>0) {
					// Witness mode is decided from the first project alone, and only when at least
					// one project exists.
					if (Arrays.asList(PIlist.get(0).getRoles().split("\\|")).contains("见证员")) {
						sendLocalImage.setVisibility(View.VISIBLE);
						Witnesser=true;
					}
				}
				adap = new MyExpandableListAdapter(PIlist,childPIList);
				listView.setAdapter(adap);
				// Right after setAdapter every group is collapsed, so getCount() equals the group
				// count; taking it once stops the loop from counting child rows added by each
				// expandGroup.
				int groupCount = listView.getCount();
				for (int i = 0; i < groupCount; i++) {
					listView.expandGroup(i);
				}
				break;
			case 0:
				mDialog.cancel();
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("error"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Groups come from fList and children from cList at the same group index; getGroup and
	 * getChild return only names, while the row views read the ProjectInfo lists directly.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		public List<ProjectInfo> fList;
		public List<List<ProjectInfo>> cList;

		private LayoutInflater mLayoutInflater;

		public MyExpandableListAdapter(List<ProjectInfo> list,
				List<List<ProjectInfo>> child_List) {
			mLayoutInflater = LayoutInflater.from(ProjectsListActivity.this);
			this.fList = list;
			this.cList = child_List;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return cList.get(groupPosition).get(childPosition).getProjectName();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions within their group, as group ids are group positions.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return cList.get(groupPosition).size();
		}

		/**
		 * Makes a full-width text row listheight pixels tall with 45 px left padding, using the
		 * screen's chosen text size.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, listheight);
			TextView textView = new TextView(ProjectsListActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setTextSize(textSize);
			textView.setPadding(45, 0, 0, 0);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder;
			// Standard view recycling: a new row is inflated and given a holder only when no old
			// row is offered; otherwise the holder cached in the tag is reused.
			if (convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.projectlistitem, null);
				convertView.setBackground(getResources().getDrawable(R.drawable.sampletype_bg));
				childViewHolder.text = (TextView) convertView.findViewById(R.id.tv_projectsname);
				childViewHolder.nextStep = (ImageButton) convertView.findViewById(R.id.imgbt_next);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			String title = cList.get(groupPosition).get(childPosition).getProjectName();
			// Titles over 30 characters keep the first 18 and last 10 around "……". A 40-character
			// title shows characters 0–17, the ellipsis, then 30–39; a 30-character title is
			// unchanged.
			childViewHolder.text.setText(title.length() > 30 ? title.substring(
					0, 18) + "……"
					+ title.substring(title.length() - 10, title.length())
					: title);
			// Children use text one step smaller than groups, which use textSize unchanged.
			childViewHolder.text.setTextSize(textSize-1);
			// A fresh map on every bind keeps a recycled row from keeping the previous project's
			// data; projectName holds the full title, not the shortened text.
			Map<String, String> projectTag = new HashMap<String, String>();
			projectTag.put("projectName", title);
			projectTag.put("projectId", cList.get(groupPosition).get(childPosition).getId());
			projectTag.put("roles", cList.get(groupPosition).get(childPosition).getRoles());
			childViewHolder.nextStep.setTag(projectTag);
			// Witness mode with a pending count above zero gets a drawn badge; a zero count gets
			// jianzheng1; otherwise quyang is shown.
			if(Witnesser){
				if(cList.get(groupPosition).get(childPosition).getUnWitnessedSamplsCount()>0)
				{
					// The badge bitmap is decoded and redrawn on every bind, not cached.
					Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.jianzheng2);
					Bitmap backGround=DrawNumber(bmp, cList.get(groupPosition).get(childPosition).getUnWitnessedSamplsCount());
					childViewHolder.nextStep.setBackground(new BitmapDrawable(backGround));
				}else
					childViewHolder.nextStep.setBackgroundResource(R.drawable.jianzheng1);
			}else
				childViewHolder.nextStep.setBackgroundResource(R.drawable.quyang);
			// Same routing as the child-click listener, repeated here so tapping the button itself
			// also opens the project.
			childViewHolder.nextStep.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					Map<String, String> tagInfo = (Map<String, String>) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("projectName", tagInfo.get("projectName").toString());
					bundle.putString("projectId", tagInfo.get("projectId").toString());
					String[] role = tagInfo.get("roles").split("\\|");
					List<String> tempList = Arrays.asList(role);
					if (tempList.contains("试验员")) {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(ProjectsListActivity.this,
								SampleTabActivity.class);
						ProjectsListActivity.this.startActivity(intent);
					} else if (tempList.contains("见证员")) {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(ProjectsListActivity.this,
								WitnessTabActivity.class);
						ProjectsListActivity.this.startActivity(intent);
					} else {
						Toast.makeText(ProjectsListActivity.this
								.getApplicationContext(), "您不是此工程的试验员或者见证员！",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			return convertView;
		}

		/**
		 * Stretches bmp into a square the size of the platform app icon and writes num in white
		 * bold near the top right. For a 48 px icon, 7 is drawn at (39, 14), 42 at (36, 14), and
		 * any count over 99 becomes "…" at (36, 13).
		 */
		private Bitmap DrawNumber(Bitmap bmp, int num) 
		{
			// 获得图标的尺寸
			int bmpSize = (int) getResources().getDimension(
					android.R.dimen.app_icon_size);
			// 以bmp为b构建一张新的bitmap
			Bitmap contactIcon = Bitmap.createBitmap(bmpSize, bmpSize,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(contactIcon);

			Paint iconPaint = new Paint();
			iconPaint.setDither(true);// 获取跟清晰的图像采样
			iconPaint.setFilterBitmap(true);// 过滤一些
			// Source is the whole resource and destination the whole square, so a resource of any
			// size is scaled to fit.
			Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Rect dst = new Rect(0, 0, bmpSize, bmpSize);
			canvas.drawBitmap(bmp, src, dst, iconPaint);

			Paint countPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG
					| Paint.ANTI_ALIAS_FLAG);
			countPaint.setColor(Color.WHITE);
			float factTextSize=CaculateSuitableSize();
			countPaint.setTextSize(factTextSize);
			countPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// 将数字绘制图标上面
			
			if (num > 9) {
				if (num>99) {
					canvas.drawText("…", (int)Math.round(bmpSize*0.75),(int)Math.round(bmpSize*0.27),countPaint);
				} else
				canvas.drawText(String.valueOf(num), (int)Math.round(bmpSize*0.75),(int)Math.round(bmpSize*0.29),countPaint);
			} else
			canvas.drawText(String.valueOf(num), (int)Math.round(bmpSize*0.8125),(int)Math.round(bmpSize*0.29),countPaint);
			return contactIcon;
		}
		/**
		 * Scales 22 by the smaller of width/720 and height/1080. A 1080×1920 screen gives min(1.5,
		 * 1.78) = 1.5, so 33; a 720×1280 screen gives 22.
		 */
		private float CaculateSuitableSize() {
			float sizeCaculateFromWidth = (float) screenWidth/720;
			float sizeCaculateFromHeight = (float)screenHeight/1080;
			float factor = Math.min(sizeCaculateFromWidth, sizeCaculateFromHeight);
						
			return factor *22;
		}
		
		// Return the parent at the given position
		@Override
		public Object getGroup(int groupPosition) {
			return fList.get(groupPosition).getProjectName();
		}

		// Get the total number of parents
		@Override
		public int getGroupCount() {
			return fList.size();
		}

		// Get the ID of the group at the given position
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Group rows use the same layout, tag map and icon rules as child rows, plus an expand
		 * indicator and a button shown only for projects with sub-projects.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder groupViewHolder;
			String title = fList.get(groupPosition).getProjectName();
			boolean showImage = false;
			// A project with one child project or none hides its button, so opening it goes
			// through the child row instead.
			if (fList.get(groupPosition).getChildProjectCount() > 1)
				showImage = true;
			if (convertView == null) {
				groupViewHolder = new GroupViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.projectlistitem, null);
				groupViewHolder.indicate = (ImageView) convertView.findViewById(R.id.img_indicate);
				groupViewHolder.text = (TextView) convertView.findViewById(R.id.tv_projectsname);
				groupViewHolder.nextStep = (ImageButton) convertView.findViewById(R.id.imgbt_next);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}

			// Group titles over 24 characters keep the first 15 and last 7 around "……", so a
			// 30-character title shows characters 0–14, the ellipsis, then 23–29.
			groupViewHolder.text.setText(title.length() > 24 ? title.substring(
					0, 15) + "……"
					+ title.substring(title.length() - 7, title.length())
					: title);
			groupViewHolder.text.setTextSize(textSize);
			Map<String, String> projectTag = new HashMap<String, String>();
			projectTag.put("projectName", title);
			projectTag.put("projectId", fList.get(groupPosition).getId());
			projectTag.put("roles", fList.get(groupPosition).getRoles());
			groupViewHolder.nextStep.setTag(projectTag);
			if(Witnesser) {
				if (fList.get(groupPosition).getUnWitnessedSamplsCount( )>0)
				{
					Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.jianzheng2);
					Bitmap backGround=DrawNumber(bmp, fList.get(groupPosition).getUnWitnessedSamplsCount());
					groupViewHolder.nextStep.setBackground(new BitmapDrawable(backGround));
				}
				else
					groupViewHolder.nextStep.setBackgroundResource(R.drawable.jianzheng1);
				
			} else {
				groupViewHolder.nextStep.setBackgroundResource(R.drawable.quyang);
			}

			groupViewHolder.nextStep.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					Map<String, String> tagInfo = (Map<String, String>) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("projectName", tagInfo.get("projectName").toString());
					bundle.putString("projectId", tagInfo.get("projectId").toString());
					String[] role = tagInfo.get("roles").split("\\|");
					List<String> tempList = Arrays.asList(role);
					if (tempList.contains("试验员")) {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(ProjectsListActivity.this,
								SampleTabActivity.class);
						ProjectsListActivity.this.startActivity(intent);
					} else if (tempList.contains("见证员")) {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(ProjectsListActivity.this,
								WitnessTabActivity.class);
						ProjectsListActivity.this.startActivity(intent);
					} else {
						Toast.makeText(ProjectsListActivity.this
								.getApplicationContext(), "您不是此工程的试验员或者见证员！",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Both state and visibility are set on every bind because a recycled row may come from
			// a group in the other state.
			if (!showImage) {
				groupViewHolder.nextStep.setEnabled(false);
				groupViewHolder.nextStep.setVisibility(View.GONE);
			} else {
				groupViewHolder.nextStep.setEnabled(true);
				groupViewHolder.nextStep.setVisibility(View.VISIBLE);
			}
			// dow marks an expanded group and nor a collapsed one, standing in for the indicator
			// removed in onCreate.
			if (isExpanded) {
				groupViewHolder.indicate.setBackgroundResource(R.drawable.dow);
			} else {
				groupViewHolder.indicate.setBackgroundResource(R.drawable.nor);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Returns true
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Cached in each row's tag so rebinding skips findViewById; only group rows hold the indicator
	 * image.
	 */
	class GroupViewHolder {
		ImageView indicate;
		TextView text;
		ImageButton nextStep;
	}
	class ChildViewHolder{
		TextView text;
		ImageButton nextStep;
	}
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so no dialog window outlives the activity.
		mDialog.dismiss();
		super.onDestroy();
	}
}
