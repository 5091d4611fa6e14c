/*
 * Loads one sample's form from the server, draws it as editable inputs or read-only labels, and
 * lets the user bind supervision codes, take a photo or confirm witnessing. onCreate starts
 * GetDataThread; GetDataById fetches and parses the form, merges required-field rules from the
 * local SQLite table through getRuleInSave, and posts message 1 so the handler builds the screen
 * on the main thread with its Create* helpers. Controls are found again by their tag: getValue,
 * SerializationData and IsRequired read them back through sv, and cascading drop-downs are tracked
 * in parallel lists indexed by the number after "!@#" in their tag. DependentKey carries each
 * parent's selected value so a child created later can filter its options. The status extra
 * decides which of the three buttons are enabled, and dbr is shared by the worker and main threads
 * under the activity's monitor.
 */
package com.example.textapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.DropEditTextAdapter;
import com.example.classes.ElementInfo;
import com.example.classes.FormInfo;
import com.example.classes.MyFunction;
import com.example.classes.OptionInfo;
import com.example.classes.SpinnerItem;
import com.example.customControls.DropEditText;
import com.example.database.DataBase;
import com.example.gps.GPSInformation;
import com.example.mytools.DateTimePickDialogUtil;
import com.example.mytools.UtilTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class WDynamicActivity extends Activity {
	/**
	 * Vertical container placed inside sv; the element rows and then the button row are appended
	 * to it in order.
	 */
	private LinearLayout linearLayout;
	private TextView title;
	private ImageButton img_back;
	private Button bt_bindcode;
	private Button bt_dynamic;
	private Button bt_finish;
	/**
	 * Default text size, changed in onCreate by screen width: 480 px gives 15, 720 keeps 18, 1440
	 * gives 20. The photo button's side margins are derived from it as textSize/2.
	 */
	private int textSize = 18;
	/**
	 * A LinkedHashMap keeps insertion order, so unescapeHtml replaces &lt; and &gt; before &amp;.
	 * Because &amp; is handled last, "&amp;lt;" decodes one level to "&lt;" and not further to
	 * "<".
	 */
	static Map<String, String> ESCAPES = new LinkedHashMap<String, String>();
	static {
		ESCAPES.put("&lt;", "<");
		ESCAPES.put("&gt;", ">");
		ESCAPES.put("&amp;", "&");
	}
	private Bundle bd;
	private Context cotxt;
	/**
	 * Screen size in pixels; every input is sized from it as (width - 40) by height/20, e.g. 680
	 * by 64 on a 720 by 1280 display.
	 */
	private int width;
	private int height;
	/**
	 * Every option row from the server. getElementGuid ties an option to its element, and
	 * getForeignKey holds the parent value it belongs under, or "Default" for fallback options.
	 */
	private List<OptionInfo> optionList = new ArrayList<OptionInfo>();
	/**
	 * Root scroll view. getValue, getNumber and IsRequired look controls up in it by tag, so they
	 * work only after ConstructionView has run.
	 */
	private ScrollView sv;
	/**
	 * Cascade Spinners in creation order. Index n here matches index n in Listli, adaptList and
	 * spListGuids and the "!@#n" suffix of the spinner's tag.
	 */
	private List<Spinner> spList = new ArrayList<Spinner>();
	/**
	 * Editable drop-downs with cascade code 2, kept parallel to detListGuids; the text watcher
	 * gives each of them a new adapter.
	 */
	private List<DropEditText> detList = new ArrayList<DropEditText>();
	private List<String> detListGuids = new ArrayList<String>();
	/**
	 * Text fields that declared a parent name, parallel to etListGuids; the text watcher
	 * overwrites their text with a matching option name.
	 */
	private List<EditText> etList = new ArrayList<EditText>();
	private List<String> etListGuids = new ArrayList<String>();
	/**
	 * Running counters that supply the "!@#n" tag suffix of cascade Spinners and drop-downs
	 * respectively.
	 */
	private int spCount = 0;
	private int detCount = 0;
	private List<ArrayAdapter<SpinnerItem>> adaptList = new ArrayList<ArrayAdapter<SpinnerItem>>();
	/**
	 * Backing lists of the cascade spinners; SpinnerSelectedListener clears and refills entry n+1
	 * in place when spinner n changes.
	 */
	private List<List<SpinnerItem>> Listli = new ArrayList<List<SpinnerItem>>();
	private List<String> elementGuidList = new ArrayList<String>();
	private List<String> spListGuids = new ArrayList<String>();
	/**
	 * Pairs of {xml node name, value} appended while controls are built, plus
	 * {"Default","Default"} for elements with no value. Children scan the whole list and keep the
	 * last pair whose key matches their parent name.
	 */
	private List<String[]> DependentKey = new ArrayList<String[]>();
	/**
	 * dbr is opened in onCreate, used by getRuleInSave on the worker thread, and closed on the
	 * main thread by onKeyDown and onDestroy; all three synchronize on the activity.
	 */
	private DataBase db;
	private SQLiteDatabase dbr;
	/**
	 * Progress dialog shown while loading and replaced by a new one for the witness submission;
	 * handler cases cancel whichever is current.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * onCreate stores only the trimmed form id here; GetDataById replaces the whole object with
	 * the server's form before getRuleInSave and the title read getFormId().
	 */
	private FormInfo forminfo = new FormInfo();
	private String MaterialID = "";
	private String projectId = "";
	private String projectName = "";
	private String workName = "";
	private String type = "", uniqueName = "";
	private String resultString = "";
	private String address = "";
	/**
	 * "0" draws editable inputs; any other value draws read-only labels. "1" and "2" disable
	 * binding, and only "2" enables the witness-complete button.
	 */
	private String status = "0";
	/**
	 * Value of the element titled "取样日期", captured while building and again while serializing;
	 * getTagIntent compares it with the server's current time.
	 */
	private String sampleDate = "";
	private AppData ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens later in ConstructionView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i("WDynamicActivity", "WDynamicActivity->onCreate");
		// Gets the shared GPS instance with the application context now; the photo button later
		// asks the same instance whether it has GPS data.
		GPSInformation.instance(getApplicationContext());
		cotxt = this;
		Display d = getWindowManager().getDefaultDisplay();
		width = d.getWidth();
		height = d.getHeight();
		//设置字号
		if(width<=540){
			textSize = 15;
		}else if(width>1280){
			textSize = 20;
		}
		
		db = new DataBase(cotxt);
		dbr = db.getReadableDatabase();
		Intent in = getIntent();
		// The screen must be started with extras: bd is read directly, so a launch without them
		// throws here.
		bd = in.getExtras();
		type = bd.getString("type", "");
		uniqueName = bd.getString("uniqueName", "");
		projectId = bd.getString("projectId", "");
		projectName = bd.getString("projectName", "");
		String formId = bd.getString("formId", "");
		// A form id such as "ABC(2)" is cut at the first parenthesis to "ABC".
		if (formId.contains("(")) {
			formId = formId.substring(0, formId.indexOf("("));
		}
		forminfo.setFormId(formId);
		MaterialID = bd.getString("MaterialID", "");
		workName = bd.getString("workName", "");
		status = bd.getString("SampleState", "0");
		ad = (AppData) getApplication();
		address = ad.getAddress();
		// The dialog is shown before the worker starts, and every handler outcome of the load
		// (what 0 or 1) cancels it.
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("获取数据");
		mDialog.setMessage("正在连接服务器获取数据，请稍候...");
		mDialog.show();
		Thread GetData = new Thread(new GetDataThread());
		GetData.start();
	}
	/**
	 * Created on the main thread as a field initializer, so messages from the worker threads are
	 * handled there. what 0 and 32 report errors, 1 builds the form, and 2 and 31 leave the screen
	 * after success. The control builders below are members of this anonymous class and are
	 * reached only through message 1.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取数据
			case 0:
				mDialog.cancel();
				// The worker stores its message text under the key "error".
				String error = msg.getData().getString("error");
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				//获取数据成功，绘制界面
				try {
					// Any exception while building, such as a malformed type string, is shown as a
					// toast; finally cancels the dialog either way.
					ConstructionView();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				} finally {
					mDialog.cancel();
				}
				break;
			case 2:
				mDialog.cancel();
				Toast.makeText(getApplicationContext(), "提交成功！", Toast.LENGTH_SHORT).show();
				try {
					// Blocks the main thread for 500 ms before opening the sample list.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				//分样成功，跳转样品列表
				Bundle bundle = new Bundle();
				bundle.putString("projectId", projectId);
				bundle.putString("projectName", projectName);
				bundle.putString("workName", workName);
				bundle.putString("MaterialID", MaterialID);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(WDynamicActivity.this, SampleTabActivity.class);
				startActivity(intent);// 跳转
				// The result is set before finish() so the calling screen receives RESULT_OK.
				WDynamicActivity.this.setResult(RESULT_OK);
				WDynamicActivity.this.finish();
				WDynamicActivity.this.overridePendingTransition(
						R.drawable.left_in, R.drawable.right_out);
				break;
			case 31:
				mDialog.cancel();
				//试验样品见证
				Toast.makeText(getApplicationContext(), "见证成功!", Toast.LENGTH_SHORT).show();
				// Witness succeeded: opens the witness list for the same project and closes this
				// screen with RESULT_OK.
				Intent win = new Intent();
				Bundle wbd = new Bundle();
				wbd.putString("projectId", projectId);
				wbd.putString("projectName", projectName);
				win.putExtras(wbd);
				win.setClass(WDynamicActivity.this, WitnessTabActivity.class);
				WDynamicActivity.this.setResult(RESULT_OK);
				startActivity(win);
				finish();
				break;
			case 32:
				mDialog.cancel();
				String error32 = msg.getData().getString("error");
				Toast.makeText(getApplicationContext(), "见证失败!"+ error32, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		//创建文本输入控件
		private EditText CreateEditText(ElementInfo data, String fatherSpinner) {
			EditText et = new EditText(cotxt);
			et.setPadding(1, 0, 0, 0);
			et.setText(data.getValue());
			et.setTag(data.getTitle());
			et.setBackgroundResource(R.drawable.edittextstyle);
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(
					(width - 40), (height / 20));
			lp_element.leftMargin = 20;
			et.setLayoutParams(lp_element);
			if (fatherSpinner != "") {
				etList.add(et);
				etListGuids.add(data.getGuid());
			}
			return et;
		}

		//创建下拉控件
		private Spinner CreateSpinner(ElementInfo data, int cascadecode,
				String fatherSpinner) {
			Spinner sp = new Spinner(cotxt);
			sp.setTag(data.getTitle());
			data.setTag(data.getTitle());
			List<SpinnerItem> list = new ArrayList<SpinnerItem>();
			boolean iscascade = cascadecode == 0 ? false : true;//判断是否级联控件。0--非级联，1或2--级联
			String fatherValue = "";
			for (OptionInfo oi : optionList) {
				if (oi.getElementGuid().equals(data.getGuid())) {
					switch (cascadecode) {
					case 2:
						//级联
						if ("".equals(fatherValue)) {
							for (String[] item : DependentKey) {
								if (fatherSpinner.equals(item[0])) {
									fatherValue = item[1];
								}
							}
						}
						if (fatherValue.equals(oi.getForeignKey())) {
							SpinnerItem spi = new SpinnerItem(oi.getGuid(),
									oi.getForeignKey(), oi.getName());
							list.add(spi);
						}
						break;
					default:
						//0和1一样
						SpinnerItem spi = new SpinnerItem(oi.getGuid(),
								oi.getForeignKey(), oi.getName());
						list.add(spi);
						break;
					}
				}
			}
			if (list.size() == 0) {
				list = GetDefaultOptionByGuid(data.getGuid());
				if (list.size() == 0) {
					SpinnerItem spi = new SpinnerItem("", "", "");
					list.add(spi);
				}
			}
			// A cascade spinner registers itself at index spCount in the four parallel lists. The
			// third one created, titled "规格", gets tag "规格!@#2" and index 2. data gets the same
			// tag so getValue can find the spinner.
			if (iscascade) {
				sp.setTag(data.getTitle()+ "!@#"+ spCount);
				data.setTag(data.getTitle()+ "!@#"+ spCount);
				elementGuidList.add(data.getGuid());
				spListGuids.add(data.getGuid());
				spCount++;
				spList.add(sp);
				Listli.add(list);
				// The adapter wraps the same list object stored in Listli.
				adaptList.add(new ArrayAdapter<SpinnerItem>(
						WDynamicActivity.this, android.R.layout.simple_spinner_dropdown_item,Listli.get(Listli.size() - 1)));
				sp.setAdapter(adaptList.get(adaptList.size() - 1));
				// Records the first item as this node's current value, so a child built later
				// filters on it even when no stored value matches.
				String key = data.getXmlNodeName();
				String value = list.get(0).toString();
				String[] curkey = { key, value };
				DependentKey.add(curkey);
			} else {
				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(
						WDynamicActivity.this,
						android.R.layout.simple_spinner_dropdown_item, list);
				sp.setAdapter(adapter);
			}
			// Selects the item whose text equals the stored value and records it in DependentKey.
			// The cascade listener is attached only when such a match is found.
			if (data.getValue() != null) {
				int count = list.size();
				for (int k = 0; k < count; k++) {
					if (data.getValue().equals(list.get(k).toString())) {
						sp.setSelection(k, true);
						String[] curkey = { data.getXmlNodeName(),
								list.get(k).toString() };
						DependentKey.add(curkey);
						if (iscascade) {
							sp.setOnItemSelectedListener(new SpinnerSelectedListener());
						}
						break;
					}
				}
			} else {
				// Elements without a value add a placeholder pair that no parent name is expected
				// to match.
				String[] curkey = { "Default", "Default" };
				DependentKey.add(curkey);
			}
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(
					(width - 40), (height / 20));
			lp_element.leftMargin = 20;
			sp.setLayoutParams(lp_element);
			return sp;
		}

		//创建可编辑下拉控件
		private DropEditText CreateDropEditText(ElementInfo data,
				int cascadecode, String fatherSpinner) {
			DropEditText sp = new DropEditText(cotxt);
			sp.setTag(data.getTitle().trim());
			data.setTag(data.getTitle().trim());
			List<String> list = new ArrayList<String>();
			List<SpinnerItem> SpinnerItemlist = new ArrayList<SpinnerItem>();
			boolean iscascade = cascadecode == 0 ? false : true;
			String fatherValue = "";
			if (cascadecode == 2) {
				// Registered before filtering so detListGuids and detList stay index-aligned; both
				// are appended only for code 2.
				detListGuids.add(data.getGuid());
			}
			for (OptionInfo oi : optionList) {
				if (oi.getElementGuid().equals(data.getGuid())) {
					switch (cascadecode) {
					case 2:
						if ("".equals(fatherValue)) {
							for (String[] item : DependentKey) {
								if (fatherSpinner.equals(item[0])) {
									fatherValue = item[1];
								}
							}
						}
						if (fatherValue.equals(oi.getForeignKey())) {
							SpinnerItem siImtem = new SpinnerItem(oi.getGuid(),
									oi.getForeignKey(), oi.getName());
							SpinnerItemlist.add(siImtem);
							String spi = oi.getName();
							list.add(spi);
						}
						break;
					default:
						SpinnerItem siImtem = new SpinnerItem(oi.getGuid(),
								oi.getForeignKey(), oi.getName());
						SpinnerItemlist.add(siImtem);
						String spi = oi.getName();
						list.add(spi);
						break;
					}
				}
			}
			if (list.size() == 0) {
				// Falls back to the element's "Default" options; unlike CreateSpinner no blank
				// item is added, so the list may stay empty.
				SpinnerItemlist = GetDefaultOptionByGuid(data.getGuid());
				if (SpinnerItemlist != null) {
					for (SpinnerItem item : SpinnerItemlist) {
						list.add(item.getValue());
					}
				}
			}
			if (iscascade) {
				sp.setTag(data.getTitle()+ "!@#"+ detCount);
				data.setTag(data.getTitle()+ "!@#"+ detCount);
				elementGuidList.add(data.getGuid());
				detCount++;
				if (cascadecode == 2) {
					detList.add(sp);
				}
				if (cascadecode == 1) {
					sp.AddTextChangedListener(watcher);
				}
				DropEditTextAdapter adaper = new DropEditTextAdapter(cotxt, list);
				sp.setAdapter(adaper);
			} else {
				DropEditTextAdapter adapter = new DropEditTextAdapter(cotxt, list);
				sp.setAdapter(adapter);
			}
			if (data.getValue() != null) {
				// The stored value is set as the text whether or not it is among the options;
				// selection and the DependentKey pair happen only on a match.
				sp.SetDefaultValue(data.getValue());
				int count = list.size();
				for (int k = 0; k < count; k++) {
					if (data.getValue().equals(list.get(k).toString())) {
						sp.setSelection(k);
						String[] curkey = { data.getXmlNodeName(),list.get(k).toString() };
						DependentKey.add(curkey);
						if (iscascade && cascadecode == 1) {
							sp.AddTextChangedListener(watcher);
						}
						break;
					}
				}
			} else {
				String[] curkey = { "Default", "Default" };
				DependentKey.add(curkey);
			}
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(
					(width - 40), (height / 20));
			lp_element.leftMargin = 20;
			sp.setLayoutParams(lp_element);
			return sp;
		}

	//创建数字输入控件
	private EditText CreateNumber(ElementInfo data) {
			EditText et = new EditText(cotxt);
			et.setTag(data.getTitle());
			et.setBackgroundResource(R.drawable.edittextstyle);
			et.setPadding(1, 0, 0, 0);
			et.setText(data.getValue());
			// Integer-only keyboard; getValue reads the text back as a string.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams((width - 40), (height / 20));
			lp_element.leftMargin = 20;
			et.setLayoutParams(lp_element);
			return et;
		}

	//创建数字输入控件（小数）
	private EditText CreateNumberDecimal(ElementInfo data) {
			EditText et = new EditText(cotxt);
			et.setTag(data.getTitle());
			et.setBackgroundResource(R.drawable.edittextstyle);
			et.setPadding(1, 0, 0, 0);
			et.setText(data.getValue());
			// Allows a decimal point in addition to digits.
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);// 数字(小数)
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams((width - 40), (height / 20));
			lp_element.leftMargin = 20;
			et.setLayoutParams(lp_element);
			return et;
		}

	//创建开关控件
	private Switch CreateSwitch(ElementInfo data) {
			Switch sw = new Switch(cotxt);
			sw.setTextOff("否");
			sw.setTextOn("是");
			sw.setTag(data.getTitle());
			// Checked only when the stored value is exactly "是"; getValue writes "是" or "否" back.
			sw.setChecked("是".equals(data.getValue()));
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width - 40, height / 20);
			lp_element.gravity = Gravity.CENTER_HORIZONTAL;
			lp_element.leftMargin = 20;
			sw.setLayoutParams(lp_element);
			return sw;
		}

	
	//创建日期选择控件(弹出系统日期选择器）
	private EditText CreateDateTime(final ElementInfo data) {
			final EditText et = new EditText(cotxt);
			et.setText(data.getValue());
			et.setPadding(1, 0, 0, 0);
			et.setTag(data.getTitle());
			et.setBackgroundResource(R.drawable.edittextstyle);
			et.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				//自定义弹出框控件
		    	AlertDialog.Builder builder = new AlertDialog.Builder(cotxt);
				final View view = View.inflate(cotxt, R.layout.datetime, null);
				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker); 
				builder.setView(view);//绑定自定义弹出框
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH), null);				
				int inType = et.getInputType();
				// With the input type cleared, the forwarded touch moves the cursor without
				// opening the soft keyboard; the original type is restored right after.
				et.setInputType(InputType.TYPE_NULL);
				et.onTouchEvent(event);
				et.setInputType(inType);
				et.setSelection(et.getText().toString().length());	
				builder.setTitle("选取日期");
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								// DatePicker months count from 0, hence +1. Month and day are
								// zero-padded to two digits.
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								et.setText(sb);//完成
								et.requestFocus();
								dialog.cancel();
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						});
				Dialog dialog = builder.create();
				dialog.show();
		    }
		    // Returning true consumes every touch, so the field never receives normal typing focus
		    // from a tap.
		    return true;
		}
});
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width - 40, height / 20);
			lp_element.leftMargin = 20;
			et.setLayoutParams(lp_element);
			return et;
		}

	//DateTimeBox控件，用于日期选择
	private EditText CreateDateTimeBox(final ElementInfo data) {
			final EditText et = new EditText(cotxt);
			et.setText(data.getValue());
			et.setPadding(1, 0, 0, 0);
			et.setTag(data.getTitle());
			et.setBackgroundResource(R.drawable.edittextstyle);
			et.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	// The date-time dialog is seeded with the field's current text and writes its
		    	// result into the same field.
		    	DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(WDynamicActivity.this, et.getText().toString());
		    	dateTimePicKDialog.dateTimePicKDialog(et);
		    }
		    return true;
		}
});
			LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width - 40, height / 20);
			lp_element.leftMargin = 20;
			et.setLayoutParams(lp_element);
			return et;
		}

	// 绘制界面
	@SuppressLint("NewApi")
	private void ConstructionView() {
			sv = new ScrollView(cotxt);
			linearLayout = new LinearLayout(cotxt);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp_ele = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.setLayoutParams(lp_ele);
		    if (forminfo.getElementList().size() > 0) {
		    	//单据状态为0时可编辑,其他状态只读
		    	if("0".equals(status)){
		    		for (int i = 0; i < forminfo.getElementList().size(); i++) {
				ElementInfo data = forminfo.getElementList().get(i);
				if (data.getTitle().equals("取样日期")) {
					sampleDate = data.getValue();
				}
				String wholetype = data.getType();
				if (wholetype == null) {
					wholetype = "";
				}
				// Type strings are "Kind|code|parent": "Spinner|2|规格" gives cascadecode 2 and
				// parent "规格", and "EditText|规格" gives parent "规格". A "Spinner" or "SpinnerText"
				// with no code part throws here, which the handler reports as a toast.
				String[] type = wholetype.split("\\|");
				int cascadecode = 0;
				String fatherSpinner = "";
				if ("Spinner".equals(type[0])) {
					cascadecode = Integer.parseInt(type[1]);
					if (type.length == 3) {
						fatherSpinner = type[2];
					}
				} else if ("SpinnerText".equals(type[0])) {
					cascadecode = Integer.parseInt(type[1]);
					if (type.length == 3) {
						fatherSpinner = type[2];
					}
				} else if ("EditText".equals(type[0])) {
					if (type.length == 2) {
						fatherSpinner = type[1];
					}
				}
				// A null or empty type draws nothing, not even a title, for that element.
				if (type[0] == null || "null".equals(type[0])
						|| "".equals(type[0])) {
					continue;
				} else {
					TextView title = new TextView(cotxt);
					title.setText(data.getTitle());
					title.setTextSize(textSize);
					LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp_title.topMargin = 20;
					lp_title.leftMargin = 20;
					title.setLayoutParams(lp_title);
					linearLayout.addView(title);
				}
				// Unrecognized kinds get a title label but no input control.
				if ("EditText".equals(type[0])) {
					EditText et = CreateEditText(data, fatherSpinner);
					linearLayout.addView(et);
				} else if ("Spinner".equals(type[0])) {
					Spinner sp = CreateSpinner(data, cascadecode,
							fatherSpinner);
					linearLayout.addView(sp);
				}else if ("SpinnerText".equals(type[0])) {
					DropEditText sp = CreateDropEditText(data, cascadecode,
							fatherSpinner);
					linearLayout.addView(sp);
				}else if ("Number".equals(type[0])) {
					EditText et = CreateNumber(data);
					linearLayout.addView(et);
				}else if ("NumberDecimal".equals(type[0])) {
					EditText et = CreateNumberDecimal(data);
					linearLayout.addView(et);
				}else if ("Switch".equals(type[0])) {
					Switch sw = CreateSwitch(data);
					linearLayout.addView(sw);
				}else if ("DateTime".equals(type[0])) {
					EditText et = CreateDateTime(data);
					linearLayout.addView(et);
				}else if ("DateTimeBox".equals(type[0])) {
					EditText et = CreateDateTimeBox(data);
					linearLayout.addView(et);
				}
			}
		}else{
			//显示单据详情
			for (int i = 0; i < forminfo.getElementList().size(); i++) {
				ElementInfo data = forminfo.getElementList().get(i);				
				// Read-only mode shows "title：value" labels for every element except the node
				// "样品编号".
				if (!"样品编号".equals(data.getXmlNodeName())) {
					TextView title = new TextView(cotxt);
					title.setText(data.getTitle()+"：" + data.getValue());
					title.setTextSize(textSize);
					LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp_title.topMargin = 20;
					lp_title.leftMargin = 20;
					title.setLayoutParams(lp_title);
					linearLayout.addView(title);
				}
			}
		}
		//创建按钮布局
		bt_bindcode = new Button(cotxt);
		bt_dynamic =  new Button(cotxt);
		bt_finish = new Button(cotxt);
		LinearLayout linearLayout_bt = new LinearLayout(
				WDynamicActivity.this);
		linearLayout_bt.setOrientation(LinearLayout.HORIZONTAL);
		//监管码按钮
		bt_bindcode.setBackgroundResource(R.drawable.commitstyle);
		bt_bindcode.setText("绑定监管码");
		bt_bindcode.setTextSize(textSize);
		//只读状态不可用
		if("1".equals(status)||"2".equals(status)){
			bt_bindcode.setEnabled(false);
			bt_bindcode.setBackgroundResource(R.drawable.commitstyle_disable);
		}
		bt_bindcode.setTextColor(getResources().getColor(R.color.white));
		bt_bindcode.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getTagIntent validates and serializes the form; null means it already showed a
				// toast explaining why.
				final Intent in = getTagIntent();
				if (in != null) {
					final String[] items = getResources().getStringArray(R.array.scanitems);
					AlertDialog.Builder ad = new AlertDialog.Builder(WDynamicActivity.this);
					ad.setTitle("选择扫码方式").setItems(items,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {// 点击单选按钮事件的处理：在单选框中的操作
							// The item text "扫描二维码" opens the QR scanner, any other item opens the
							// IC-card screen; both use request code 0, which onActivityResult
							// handles.
							if("扫描二维码".equals(items[which])){
								in.setClass(WDynamicActivity.this,SupervisionCodeActivity.class);
								startActivityForResult(in, 0);
							}else{
								in.setClass(WDynamicActivity.this,SupervisionICCodeActivity.class);
								startActivityForResult(in, 0);
							}
						}
					}).show();
				}
			}
		});
		LinearLayout.LayoutParams lp_bindcode = new LinearLayout.LayoutParams(
				width / 3, height / 17);
		lp_bindcode.leftMargin = 20;
		bt_bindcode.setLayoutParams(lp_bindcode);
		linearLayout_bt.addView(bt_bindcode);

		//拍照按钮
		LinearLayout.LayoutParams lp_picture = new LinearLayout.LayoutParams(
				width / 4, height / 17);
		lp_picture.leftMargin = textSize/2;
		lp_picture.rightMargin = textSize/2;
		bt_dynamic.setLayoutParams(lp_picture);
		bt_dynamic.setBackgroundResource(R.drawable.commitstyle);
		bt_dynamic.setText("拍照");
		bt_dynamic.setTextSize(textSize);
		//待提交状态不可用
		if("0".equals(status)){
			bt_dynamic.setEnabled(false);
			bt_dynamic.setBackgroundResource(R.drawable.commitstyle_disable);
		}
		bt_dynamic.setTextColor(getResources().getColor(R.color.white));
		bt_dynamic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//检测gps信号有效性
				if (!GPSInformation.isGPSOPen(getApplicationContext())) {
					// A photo needs both GPS turned on and a current fix.
					Toast.makeText(getApplicationContext(), "请打开GPS！", Toast.LENGTH_LONG).show();
				}else if(!GPSInformation.instance(getApplicationContext()).hasGPSData()) {
				 	Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！",Toast.LENGTH_LONG).show();
			    }else {
			    // Passes the sample identity and resultString to PictureActivity, then closes this
			    // screen with RESULT_OK.
			    Bundle bdPic = new Bundle();
				bdPic.putString("projectId", projectId);
				bdPic.putString("projectName", projectName);
				bdPic.putString("workName", workName);
				bdPic.putString("MaterialID", MaterialID);
				bdPic.putString("sampleType", type);//试验或见证样品
				bdPic.putString("uniqueName", uniqueName);
				bdPic.putString("result", resultString);
				Intent intent = new Intent();
				intent.putExtras(bdPic);
				intent.setClass(WDynamicActivity.this, PictureActivity.class);
				startActivity(intent);//跳转
				WDynamicActivity.this.setResult(RESULT_OK);
				WDynamicActivity.this.finish();
			    }
	}
});
		linearLayout_bt.addView(bt_dynamic);

		//见证完成
				bt_finish.setEnabled(false);
				bt_finish.setBackgroundResource(R.drawable.commitstyle_disable);
				bt_finish.setText("见证完成");
				bt_finish.setTextSize(textSize);
				bt_finish.setTextColor(getResources().getColor(R.color.white));
				//已提交状态可用
				if("2".equals(status)){
					bt_finish.setEnabled(true);
					bt_finish.setBackgroundResource(R.drawable.commitstyle);
				}
				bt_finish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WDynamicActivity.this);
				builder.setTitle("提示").setMessage("确定要见证该样品吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						//进度框
						mDialog = new ProgressDialog(WDynamicActivity.this);
						mDialog.setTitle("见证");
						mDialog.setMessage("正在提交见证数据，请稍候...");
						mDialog.show();
						// Submission runs on a worker; the handler receives what 31 or 32 and
						// cancels this new dialog.
						Thread saveData = new Thread(new WitnessDataThread(MaterialID));
						saveData.start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					//点击了按钮后关闭对话框，不进行任何操作
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});

		LinearLayout.LayoutParams lp_finish = new LinearLayout.LayoutParams(
				(int) (width / 3.2), height / 17);
		bt_finish.setLayoutParams(lp_finish);
		linearLayout_bt.addView(bt_finish);
		//按钮布局参数设置
		LinearLayout.LayoutParams lp_llbt = new LinearLayout.LayoutParams(width, height / 15);
		lp_llbt.gravity = Gravity.CENTER_HORIZONTAL;
		lp_llbt.topMargin = 40;
		lp_llbt.bottomMargin = 40;
		linearLayout_bt.setLayoutParams(lp_llbt);
		linearLayout.addView(linearLayout_bt);
		sv.addView(linearLayout);
		}
		    //创建actionbar
			LayoutInflater inflater = LayoutInflater.from(cotxt);
			View actionbar = inflater.inflate(R.layout.actionbar, null);	
			LinearLayout elements=new LinearLayout(WDynamicActivity.this);
			elements.setOrientation(LinearLayout.VERTICAL);
			elements.addView(sv);
			// The inflated action bar is inserted at index 0, above the scroll view, with a fixed
			// height of 100 px.
			LinearLayout.LayoutParams actionbarlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);			
			elements.addView(actionbar, 0, actionbarlp);
			setContentView(elements);
		// setContentView has just run, so the action bar's views can now be found.
		title = (TextView) findViewById(R.id.tabtitle);
		// Ids longer than 10 characters are shown as their first 9 plus "…"; an id of exactly 10
		// is shown whole.
		title.setText(
						forminfo.getFormId().length() > 10 ? forminfo
								.getFormId().substring(0, 9) + "…" : forminfo
								.getFormId());
		img_back = (ImageButton) findViewById(R.id.img_tabback);
		//返回上一页
		img_back.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		}
	};

		/**
		 * Attached to parent drop-downs. The full new text is used as the foreign key for every
		 * registered child: each drop-down in detList gets a fresh adapter of the matching option
		 * names, which may be empty. Each field in etList gets the first matching name or keeps
		 * its text. Children are not checked against which parent changed.
		 */
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				String foreignKey = text.toString();
				int iRow = 0;
				for (iRow = 0; iRow < detListGuids.size(); iRow++) {
					List<String> list = new ArrayList<String>();
					for (OptionInfo oi : optionList) {
						if (oi.getElementGuid().equals(detListGuids.get(iRow))) {
							if (oi.getForeignKey() != null) {
								if (oi.getForeignKey().equals(foreignKey)) {
									String spi = oi.getName();
									list.add(spi);
								}
							}
						}
					}
					DropEditText sp = detList.get(iRow);
					DropEditTextAdapter adaper = new DropEditTextAdapter(cotxt,
							list);
					sp.setAdapter(adaper);
				}
				for (iRow = 0; iRow < etListGuids.size(); iRow++) {
					for (OptionInfo oi : optionList) {
						if (oi.getElementGuid().equals(etListGuids.get(iRow))) {
							if (oi.getForeignKey() != null) {
								if (oi.getForeignKey().equals(foreignKey)) {
									EditText sp = etList.get(iRow);
									sp.setText(oi.getName());
									break;
								}
							}
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		};

		class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				int curlocation=-1;
				List<SpinnerItem> li = new ArrayList<SpinnerItem>();
				String selectedItem="";
				// Cascade spinners carry the tag "title!@#n", where n is their index into spList,
				// Listli, adaptList and spListGuids. For example, "规格!@#0" gives curlocation
				// 0, and the spinner at index 1 is refilled.
				String[] tag=parent.getTag().toString().split("!@#");
				// Cascade spinners always carry the suffix; without one, curlocation stays -1 and
				// selectedItem stays "".
				if(tag.length>1){//判断控件的tag是否为多个部分
					curlocation=Integer.parseInt(tag[1]);
					 selectedItem = adaptList.get(curlocation).getItem(position).toString();
				} 
				// Options are matched by foreign key alone, across every element, not only the
				// next spinner's.
				for (OptionInfo oi : optionList) {
					if (selectedItem.equals(oi.getForeignKey())) {
						SpinnerItem spi = new SpinnerItem(oi.getGuid(),
								oi.getForeignKey(), oi.getName());
						li.add(spi);
					}
				}
				if (li.size() == 0) {
					// The refilled spinner is the next one in creation order, index n+1, not
					// necessarily a declared child. When nothing matches, its "Default" options
					// are tried and then a single blank item; the last spinner refills nothing.
					if (curlocation < spListGuids.size()-1) {
						li = GetDefaultOptionByGuid(spListGuids
								.get(curlocation + 1));
					}
					if (li.size() == 0) {
						li.add(new SpinnerItem("", "", " "));
					}
				}
				if (curlocation < Listli.size()-1) {
					Listli.get(curlocation + 1).clear();
					for (SpinnerItem si : li) {
						Listli.get(curlocation+1).add(si);
					}
					ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(
							cotxt,
							android.R.layout.simple_spinner_dropdown_item,
							Listli.get(curlocation+1));
					spList.get(curlocation+1).setAdapter(adapter);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		}

	class GetDataThread implements Runnable {
		@Override
		public void run() {
			// Runs on a worker thread; GetDataById reports back through handler messages 0 or 1.
			String token = ad.getLoginUser().getCode();
			//对token进行安全编码
			if(token.indexOf("+") != -1){
				token = URLEncoder.encode(token);
			}
			GetDataById(address, MaterialID, token);
		}
	}

	class WitnessDataThread implements Runnable {
		private String sampleId;
		public WitnessDataThread(String id) {
			sampleId = id;
		}
		@Override
		public void run() {
			String token = ad.getLoginUser().getCode();
			// rst[0] is "true" on success; otherwise rst[1] carries the error text shown by
			// handler case 32.
			String[] rst = MyFunction.SavaDataServer(ad.getAddress(), token, "",
					sampleId, "", "", "", true, "");
			Message msg = handler.obtainMessage();
			if ("true".equals(rst[0])) {
				msg.what = 31;
			} else {
				Bundle bd = new Bundle();
				bd.putString("error", rst[1]);
				msg.setData(bd);
				msg.what = 32;
			}
			handler.sendMessage(msg);
		}
	}

	//获取有效监管码数量
	private int getNumber(int type) {
		// Defaults to 1 when the control is missing or its text is not a number; an empty field,
		// for example, throws in parseInt and leaves 1.
		int num = 1;
		try{
			// Type 0 reads the selection of a Spinner tagged "监管码数量", any other type the text of
			// an EditText with that tag.
			if(type == 0){
				num = Integer.parseInt(((Spinner) sv.findViewWithTag("监管码数量")).getSelectedItem().toString().trim());
			}else{
				num = Integer.parseInt(((EditText) sv.findViewWithTag("监管码数量")).getText().toString().trim());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return num;
	}

	//根据控件类型获取控件值
	private String getValue(ElementInfo data, ScrollView sv) {
		String value = "";
		// Checks run in this order, so any type containing "EditText" is read as a text field
		// first. "SpinnerText|1" contains "Spinner" and is read as a DropEditText via
		// data.getTag(), which may carry the "!@#n" suffix. Unknown types yield "".
		if (data.getType().contains("EditText")) {
			value = ((EditText) sv.findViewWithTag(data.getTitle())).getText().toString().trim();
		} else if (data.getType().contains("Spinner")) {
			if(data.getType().contains("SpinnerText")){
				value = ((DropEditText) sv.findViewWithTag(data.getTag().trim())).getText().trim();
			}else{
				value = ((Spinner) sv.findViewWithTag(data.getTag().trim())).getSelectedItem().toString().trim();
			}
		}else if("DateTime".equals(data.getType())){
			value = ((EditText) sv.findViewWithTag(data.getTitle())).getText().toString().trim();
		}else if("Switch".equals(data.getType())){
			if(((Switch) sv.findViewWithTag(data.getTitle())).isChecked()){
				value = "是";
			}else{
				value = "否";
			}
		} else if ("Number".equals(data.getType())) {
			value = ((EditText) sv.findViewWithTag(data.getTitle())).getText().toString().trim();
		}
		else if ("NumberDecimal".equals(data.getType())) {
			value = ((EditText) sv.findViewWithTag(data.getTitle())).getText().toString().trim();
		}
		else if ("DateTimeBox".equals(data.getType())) {
			value = ((EditText) sv.findViewWithTag(data.getTitle())).getText().toString().trim();
		}
		return value;
	}

	//数据转换
	private String SerializationData() {
		for (int i = 0; i < forminfo.getElementList().size(); i++) {
			ElementInfo data = forminfo.getElementList().get(i);
			if (data.getType() == null) {
				continue;
			} else {
				data.setValue(getValue(data, sv));
				if (data.getTitle().equals("取样日期")) {
					sampleDate = data.getValue();
				}
				if (data.getType().contains("EditText")) {
					if ("".equals(data.getValue())) {//不能为空
						// An empty Splitchar means always required; otherwise IsRequired applies
						// the conditional rule.
						String isRequiredTag = data.getSplitchar();
						if (isRequiredTag.length() <= 0) {
							return data.getTitle();//返回该控件名称
						} else {
							if (IsRequired(isRequiredTag)) {
								return data.getTitle();
							}
						}
					}
				} else if (data.getType().contains("Spinner")) {
					if ("".equals(data.getValue())) {//不能为空
						String requiredInfo = data.getSplitchar();
						if (requiredInfo.length() <= 0) {
							return data.getTitle();
						} else {
							if (IsRequired(requiredInfo)) {
								return data.getTitle();
							}
						}
					}
				}else if("DateTime".equals(data.getType())){
					// Date fields are always required, with no Splitchar rule; switches are never
					// empty.
					if ("".equals(data.getValue())) {
						return data.getTitle();
					}
				}else if("Number".equals(data.getType())){
					if ("".equals(data.getValue())) {
						String requiredInfo = data.getSplitchar();
						if (requiredInfo.length() <= 0) {
							return data.getTitle();
						} else {
							if (IsRequired(requiredInfo)) {
								return data.getTitle();
							}
						}
					}
				}else if("NumberDecimal".equals(data.getType())){
					if ("".equals(data.getValue())) {
						String requiredInfo = data.getSplitchar();
						if (requiredInfo.length() <= 0) {
							return data.getTitle();
						} else {
							if (IsRequired(requiredInfo)) {
								return data.getTitle();
							}
						}
					}
				}else if("DateTimeBox".equals(data.getType())){
					if ("".equals(data.getValue())) {
						return data.getTitle();
					}
				}
			}
		}
		//拼接XML
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String witnessTime = formatter.format(curDate);
		// Witness time, in local time as "yyyy-MM-dd HH:mm:ss", and the login user's name are
		// appended as extra elements to the generated XML.
		return ElementInfo.getXMLText(forminfo.getElementList(), String.format("<见证时间>%s</见证时间><见证员>%s</见证员>",witnessTime,ad.getLoginUser().getUserName()));
	}

	/**
	 * A four-part rule "Spinner|tag|value|NotRequired" makes the field optional only while the
	 * control with that tag shows exactly that value. Any first part other than "Spinner" reads an
	 * EditText instead. Any other shape is optional only when it is the single word "NotRequired".
	 */
	private boolean IsRequired(String tag) {
		String[] requiredArr = tag.split("\\|");
		if (requiredArr.length == 4) {
			// 字段0：限制对象类型
			// 字段1：限制对象名
			// 字段2：限制元素值
			// 字段3：实际需要填写的内容
			if ("Spinner".equals(requiredArr[0])) {
				if (requiredArr[2].equals(((Spinner) sv.findViewWithTag(requiredArr[1])).getSelectedItem().toString())&& "NotRequired".equals(requiredArr[3])) {
					return false;
				}
			} else {
				if (requiredArr[2].equals(((EditText) sv.findViewWithTag(requiredArr[1])).getText().toString())&& "NotRequired".equals(requiredArr[3])) {
					return false;
				}
			}
		} else {
			if ("NotRequired".equals(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * keySet() follows the insertion order of ESCAPES; replaceAll treats each key as a regular
	 * expression, and these keys contain no special characters.
	 */
	static String unescapeHtml(String s) {
		for (String key : ESCAPES.keySet()) {
			String val = ESCAPES.get(key);
			s = s.replaceAll(key, val);
		}
		return s;
	}
	//获取监管码相关信息，跳转扫描监管码界面
	private Intent getTagIntent() {
		Intent in = null;
		//判断监管码数量控件是否为Number类型
		int ControlType = 0;
		// The count control is read as an EditText when the element with node "数量" has type
		// "Number", otherwise as a Spinner.
		for(ElementInfo e : forminfo.getElementList()){
			if("数量".equals(e.getXmlNodeName())){
				if("Number".equals(e.getType())){
					ControlType = 1;
				}
			}
		}
		int codeNum = getNumber(ControlType);
		if (codeNum <= 0) {
			Toast.makeText(getApplicationContext(), "监管码数量不能少于1个!", Toast.LENGTH_SHORT).show();
		}
		else {
			String xmlData = SerializationData();
			if (xmlData.startsWith("<样品>")) {
				//在提交原材监管码获取前验证取样时间
				int ret = UtilTool.compareDate(sampleDate, forminfo.getCurrTime());	
				if("".equals(sampleDate)||ret!=1){		
					in = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("projectId", projectId);
					bundle.putString("projectName", projectName);
					bundle.putString("workName", workName);
					bundle.putString("MaterialID", MaterialID);
					bundle.putString("sampleData", xmlData);
					bundle.putString("sampleType", type);//试验或见证样品
					bundle.putString("uniqueName", uniqueName);
					bundle.putString("result", resultString);
					bundle.putInt("Number", codeNum);
					in.putExtras(bundle);// 跳转		
				}else{
					Toast.makeText(getApplicationContext(), "取样时间不能大于当前时间!", Toast.LENGTH_SHORT).show();
				}	
			} else {
				// Here xmlData holds the title of the empty required field, not XML.
				Toast.makeText(getApplicationContext(),	xmlData + "不能为空！", Toast.LENGTH_SHORT).show();
			}
		}
		return in;
	}

	// 获取数据
	private void GetDataById(String address, String MaterialID, String token) {
		String urlStr = String.format("%s/Service/MobileDeviceWebSvr.asmx/GetSampleInfo?token=%s&sampleGuid=%s", address, token, MaterialID);
		// The logged URL leaves out the token.
		Log.i("WDynamicActivity", String.format("%s/Service/MobileDeviceWebSvr.asmx/GetSampleInfo?sampleGuid=%s", address, MaterialID));
		Message msg = handler.obtainMessage();
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set; reading the response has no timeout here.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				Object[] rst;
				try {
					// getData returns {Boolean ok, FormInfo or error, element list, option list};
					// the stream and connection are released even if parsing throws.
					rst = MyFunction.getData(in);
				} finally {
					in.close();
					conn.disconnect();
				}
				if ((Boolean) rst[0]) {
					forminfo = (FormInfo) rst[1];
					forminfo.setElementList((ArrayList<ElementInfo>) rst[2]);
					optionList = (ArrayList<OptionInfo>) rst[3];
					// Required-field rules are merged before message 1, so building and validation
					// already see each element's Splitchar.
					getRuleInSave(forminfo.getElementList());
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					Bundle bd = new Bundle();
					bd.putString("error", rst[1].toString());
					msg.setData(bd);
					msg.what = 0;
					handler.sendMessage(msg);
				}
			} else {
				Bundle bd = new Bundle();
				bd.putString("error", "连接服务器失败!错误码：" + conn.getResponseCode());
				msg.setData(bd);
				msg.what = 0;
				handler.sendMessage(msg);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			Bundle bd = new Bundle();
			bd.putString("error", "连接服务器获取出现异常！" + e.getMessage());
			msg.setData(bd);
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 功能：获取保存规则
	 */
	private synchronized void getRuleInSave(ArrayList<ElementInfo> el) {
		// Every element whose xml node name equals a local row's XmlNodeName takes that row's
		// Splitchar, with the literal text "null" stored as "". Elements without a local row keep
		// their parsed value.
		final String sql = "select * from ElementInfo where FormGuid in (select Guid from FormInfo where FormId=?) order by OrderId";
		// Reopens the database if the back key already closed it. Synchronized with the closes on
		// the main thread, so the handle is not closed under the query.
		if (dbr == null) {
			dbr = db.getReadableDatabase();
		}
		Cursor c = dbr.rawQuery(sql, new String[] { forminfo.getFormId() });
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				for (int i = 0; i <= el.size() - 1; i++) {
					if (el.get(i).getXmlNodeName().equals(c.getString(c.getColumnIndex("XmlNodeName")))) {
						el.get(i).setSplitchar(
								"null".equals(c.getString(c.getColumnIndex("Splitchar"))) ? "": c.getString(c.getColumnIndex("Splitchar")));
					}
				}
				c.moveToNext();
			}
		}
		c.close();
		// The screen has already been left: the handle reopened above is released again.
		if (isFinishing()) {
			dbr.close();
			dbr = null;
		}
	}

	/**
	 * 功能: 根据级联项控件的唯一值，获取其对应的默认项
	 */
	private List<SpinnerItem> GetDefaultOptionByGuid(String guid) {
		List<SpinnerItem> li = new ArrayList<SpinnerItem>();
		for (OptionInfo oi : optionList) {
			if ("Default".equals(oi.getForeignKey())) {
				if (guid.equals(oi.getElementGuid())) {
					SpinnerItem spi = new SpinnerItem(oi.getGuid(),oi.getForeignKey(), oi.getName());
					li.add(spi);
				}
			}
		}
		return li;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// A successful binding from either scan screen closes this one with RESULT_OK; any
			// other result keeps the form open.
			if(resultCode == RESULT_OK){
				//绑定监管码成功跳转样品列表
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean ret = false;
	switch(keyCode){
	case KeyEvent.KEYCODE_BACK:
		// Same monitor as getRuleInSave, so the handle is not closed while the worker is querying
		// it.
		synchronized (this) {
			if (dbr != null) {
				dbr.close();
				dbr = null;
			}
		}
		finish();
		// Returning true stops the default back handling from running as well.
		ret = true;
		break;
	default:
		ret = super.onKeyDown(keyCode, event);
		break;
	}
	return ret;
}

@Override
protected void onDestroy() { 
if (mDialog != null) {// 关闭ProgressDialog
// Dismissing the dialog before the activity is destroyed keeps its window from being left
// attached.
mDialog.dismiss();
}
// The read handle opened in onCreate is released here when the screen closes without the back key.
synchronized (this) {
if (dbr != null) {
dbr.close();
dbr = null;
}
}
super.onDestroy();
}
}
