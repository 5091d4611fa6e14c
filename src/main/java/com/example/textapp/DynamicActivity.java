/*
 * Builds a data-entry form at runtime for one form id and submits it to a server as XML. For a new
 * record, onCreate loads element and option rows from the local SQLite tables and calls
 * ConstractionView at once. When a MaterialID is passed, GetDataThread fetches the record from the
 * server in the background, and the handler builds the same view once message 1 arrives. Cascading
 * choices are kept in step through parallel lists indexed by creation order:
 * SpinnerSelectedListener refills the next Spinner, and the shared TextWatcher refilters child
 * SpinnerText and EditText fields. The submit button runs SerializationData, then saveDataThread
 * posts the XML and reports back through handler codes 2 and 3.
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
import com.example.mytools.DateTimePickDialogUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicActivity extends Activity {
	private DataBase db;
	private SQLiteDatabase dbr;
	/**
	 * Default text size; onCreate lowers it to 15 on narrow screens and raises it to 20 on wide
	 * ones.
	 */
	private int width, height, textSize=18;
	/**
	 * Filled either from the local ElementInfo table or from the server response; GetDataById
	 * replaces this list and optionList wholesale on its worker thread.
	 */
	private List<ElementInfo> elementList = new ArrayList<ElementInfo>();
	private List<OptionInfo> optionList = new ArrayList<OptionInfo>(); 
	/**
	 * spList, adaptList, Listli and spListGuids are parallel: index n belongs to the nth cascading
	 * Spinner, and that n is also the suffix of its tag, so all four must be appended together.
	 */
	private List<Spinner> spList = new ArrayList<Spinner>();
	/**
	 * detList and detListGuids are parallel lists of child SpinnerText controls (cascade code 2)
	 * and their element guids, walked together by the watcher.
	 */
	private List<DropEditText> detList = new ArrayList<DropEditText>(); 
	private List<String> detListGuids = new ArrayList<String>();
	/**
	 * EditTexts that name a parent field, with their element guids at the same index; the watcher
	 * fills them from the parent's text.
	 */
	private List<EditText> etList = new ArrayList<EditText>();
	private List<String> etListGuids = new ArrayList<String>();
	/**
	 * Next index for cascading Spinners; SpinnerText controls use the separate detCount, so the
	 * two numberings are independent.
	 */
	private int spCount = 0;
	private int detCount = 0;
	private List<ArrayAdapter<SpinnerItem>> adaptList=new ArrayList<ArrayAdapter<SpinnerItem>>();
	private List<List<SpinnerItem>> Listli=new ArrayList<List<SpinnerItem>>();
	private List<String> elementGuidList = new ArrayList<String>();
	private List<String> spListGuids = new ArrayList<String>();
	/**
	 * Pairs of {XmlNodeName, current value} used by child controls to find their parent's value;
	 * lookups scan the whole list, so the last matching pair wins.
	 */
	private List<String[]> DependentKey = new ArrayList<String[]>();
	private Context cotxt;
	private AppData ad;
	private ProgressDialog mDialog = null;
	private FormInfo forminfo=new FormInfo();
	/**
	 * Read from FormInfo.Ver in GetElement and stamped onto the form only when saving a new
	 * record.
	 */
	private String currentFormVersion="0";
	private String MaterialID="", projectId="", projectName="",workName="",address="";
	/**
	 * isEdit is set when a MaterialID is passed; isCopyData makes saveDataThread clear MaterialID
	 * so the data is sent without an existing id.
	 */
	private boolean isEdit=false,isCopyData=false;
	private Bundle bd;
	private ScrollView sv;
	private LinearLayout linearLayout;
	private TextView title;
	private ImageButton img_back;

	/**
	 * LinkedHashMap keeps insertion order, so "&amp;" is replaced last; for example "&amp;lt;"
	 * becomes "&lt;" and not "<".
	 */
	static Map<String, String> ESCAPES = new LinkedHashMap<String, String>();
    static {
        ESCAPES.put("&lt;", "<");
        ESCAPES.put("&gt;", ">");
        ESCAPES.put("&amp;", "&");
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actionbar);
		findViewById(R.id.btnListRefresh).setVisibility(View.GONE);
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// Example: a 720-pixel-wide display keeps 18, a 480-wide one gets 15 and a 1440-wide one
		// gets 20.
		if(width<=540)
			textSize=15;
		else
			if(width>1280) textSize=20;
		cotxt=this;
		db=new DataBase(cotxt);
		dbr=db.getReadableDatabase();
		Intent in=getIntent();
		bd=in.getExtras();
		projectId=bd.getString("projectId", "");
		projectName=bd.getString("projectName", "");
		String formId=bd.getString("formId","");
		// Drops everything from the first parenthesis onward, so "A01(x)" becomes "A01" before it
		// is used in queries.
		if(formId.contains("("))
			formId=formId.substring(0,formId.indexOf("("));
		forminfo.setFormId(formId);
		MaterialID=bd.getString("MaterialID", "");
		workName=bd.getString("workName", "");
		isCopyData=bd.getBoolean("copy", false);
		ad=(AppData)getApplication();
		address=ad.getAddress();
		// In edit mode only an empty layout and a progress dialog are shown here; the real form is
		// built later by the handler after the download finishes.
		if(!"".equals(MaterialID))
		{
			isEdit=true;
			sv = new ScrollView(cotxt); 
			linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams lp_ele = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        linearLayout.setLayoutParams(lp_ele);
	        setContentView(linearLayout);
			mDialog = new ProgressDialog(DynamicActivity.this);
			mDialog.setTitle("获取数据");
			mDialog.setMessage("正在连接服务器获取数据，请稍候...");
			mDialog.show();
			Thread GetData = new Thread(new GetDataThread());
			GetData.start();
		}
		else
		{
			// Both lists must be loaded before ConstractionView, because the Create methods read
			// optionList while building each control; GetElement also reads currentFormVersion.
			elementList = GetElement();
			optionList =GetOptionListByFromId(forminfo.getFormId());
			try{
				ConstractionView();
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		Log.i("DynamicActivity", "DynamicActivity->onCreate");
	}
	
	/**
	 * 构造方法-构造EditText对象
	 * @param data 元素数据（一个元素包含的内容）
	 * @param fatherSpinner 该输入框的父级下拉框在弹出对话框中的Tag标记值
	 * @return
	 */
    private EditText CreateEditText(ElementInfo data,String fatherSpinner)
    {
        // The tag is the element title, which SerializationData and getNumber use to find the
        // view, so titles need to be unique within the form.
        EditText et = new EditText(cotxt);
        et.setPadding(1, 0, 0, 0);
        et.setText(data.getValue());
		et.setTag(data.getTitle());
		et.setBackgroundResource(R.drawable.edittextstyle);//background interface
		LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
		et.setLayoutParams(lp_element);
		// Only EditTexts with a parent field are registered, so the watcher overwrites only those.
		if(fatherSpinner!="")
        {
			etList.add(et);
			etListGuids.add(data.getGuid());
        }
		return et;
    }

    /**
     * 构造方法-构造Spinner对象
     * @param data 元素数据（一个元素包含的内容）
     * @param cascadecode 级联类型值(0-不级联、1-父级、2-子级)
     * @param fatherSpinner 该输入框的父级下拉框在弹出对话框中的Tag标记值
     */
    private Spinner CreateSpinner(ElementInfo data,int cascadecode,String fatherSpinner)
    {
        Spinner sp = new Spinner(cotxt);
		// The same key is stored on the element, so SerializationData can later find this view
		// through data.getTag().
		sp.setTag(data.getTitle().trim());
		data.setTag(data.getTitle().trim());
		List<SpinnerItem> list = new ArrayList<SpinnerItem>();
		boolean iscascade = (cascadecode == 0)?false:true;
		String fatherValue = "";
		// Case 1 (parent) and default take every option of this element. Case 2 (child) keeps only
		// options whose ForeignKey equals the parent's value, which is looked up once in
		// DependentKey by the parent's XmlNodeName.
		for(OptionInfo oi:optionList)
		{
			if(oi.getElementGuid().equals(data.getGuid()))
			{
				switch (cascadecode)
				{
					case 1:
					{
						SpinnerItem spi=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
						list.add(spi);
						break;
					}
					case 2:
						if("".equals(fatherValue))
						{
							for(String[] item:DependentKey)
							{
								if(fatherSpinner.equals(item[0]))
									fatherValue = item[1];
							}
						}
						if(fatherValue.equals(oi.getForeignKey()))
						{
							SpinnerItem spi=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
							list.add(spi);
						}
						break;
					default:
					{
						SpinnerItem spi=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
						list.add(spi);
						break;
					}
				}
			}
		}
		// Fallback order: the element's Default options, then one blank item, so the adapter is
		// never empty and list.get(0) below always exists.
		if(list.size()==0)
		{
			list = GetDefaultOptionByGuid(data.getGuid());
			if(list.size()==0)
			{
				SpinnerItem spi = new SpinnerItem("","","");
				list.add(spi);	
			}
		}
		if(iscascade)
		{
			// Cascading tags carry the index, for example "Area!@#0" then "City!@#1"; the listener
			// splits on "!@#" and refills index+1, so chained Spinners must appear in chain order
			// in elementList.
			sp.setTag(data.getTitle()+"!@#"+spCount);
			data.setTag(data.getTitle()+"!@#"+spCount);
			elementGuidList.add(data.getGuid());
			spListGuids.add(data.getGuid());
			spCount++;
			spList.add(sp);
			// In edit mode the listener is attached below, and only when the saved value is found
			// in the list.
			if(!isEdit)
				sp.setOnItemSelectedListener(new SpinnerSelectedListener());
			// The backing list object itself is stored so the listener can clear and refill it in
			// place for the adapter.
			Listli.add(list);
			adaptList.add(new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_dropdown_item, Listli.get(Listli.size()-1)));																
			sp.setAdapter(adaptList.get(adaptList.size()-1));
			// Records the first item as the parent's current value, so a child built later in the
			// loop filters by it.
			String key = data.getXmlNodeName();
			String value = list.get(0).toString();
			String[] curkey = {key,value};
			DependentKey.add(curkey);
		}
		else
		{
			ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_dropdown_item, list);
	        sp.setAdapter(adapter);
		}
		
		if(isEdit)
		{
			// If no item matches the saved value, no explicit selection is made, no pair is
			// recorded and no listener is attached.
			if(data.getValue()!=null)
			{
				int count=list.size();
				for(int k=0;k<count;k++){
					if(data.getValue().equals(list.get(k).toString())){
						sp.setSelection(k,true);
						String[] curkey = {data.getXmlNodeName(),list.get(k).toString()};
						DependentKey.add(curkey);
						if(iscascade)
							sp.setOnItemSelectedListener(new SpinnerSelectedListener());
						break;
					}
				}
			}
			else
			{
				// A null saved value adds a placeholder pair instead of a real key.
				String[] curkey = {"Default","Default"};
				DependentKey.add(curkey);
			}
		}
		
		// Each control is the display width minus 40 with a 20-pixel left margin, and a twentieth
		// of the height; on 1080×1920 that is 1040×96.
		LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
		sp.setLayoutParams(lp_element);
		
		return sp;
    }

    /**
     * 构造方法-构造含SpinnerText类型的对象
     * @param data 元素数据（一个元素包含的内容）
     * @param cascadecode 级联类型值(0-不级联、1-父级、2-子级)
     * @param fatherSpinner 该输入框的父级下拉框在弹出对话框中的Tag标记值
     */
    @SuppressWarnings("deprecation")
	private DropEditText CreateDropEditText(ElementInfo data,int cascadecode,String fatherSpinner)
    {
    	DropEditText sp = new DropEditText(cotxt);
    	sp.setTag(data.getTitle().trim());
		data.setTag(data.getTitle().trim());
		List<String> list = new ArrayList<String>();
		List<SpinnerItem> SpinnerItemlist = new ArrayList<SpinnerItem>();
		boolean iscascade = (cascadecode == 0)?false:true;
		String fatherValue = "";
		// Registered before the option loop; detList gets the view below under the same condition
		// (code 2 implies cascading), so the two lists stay aligned.
		if(cascadecode == 2)
			detListGuids.add(data.getGuid());
		// Same filtering as CreateSpinner, but the adapter is given only option names while
		// SpinnerItemlist keeps the full items.
		for(OptionInfo oi:optionList)
		{
			if(oi.getElementGuid().equals(data.getGuid()))
			{
				switch (cascadecode)
				{
					case 1:
						SpinnerItem siImtem=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
						SpinnerItemlist.add(siImtem);
						String spi=oi.getName();
						list.add(spi);
						break;
					case 2:
						if("".equals(fatherValue))
						{
							for(String[] item:DependentKey)
							{
								if(fatherSpinner.equals(item[0]))
									fatherValue = item[1];
							}
						}
						if(fatherValue.equals(oi.getForeignKey()))
						{
							SpinnerItem sii=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
							SpinnerItemlist.add(sii);
							String spis=oi.getName();
							list.add(spis);						}
						break;
					default:
						SpinnerItem siitem=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
						SpinnerItemlist.add(siitem);
						String spitem=oi.getName();
						list.add(spitem);
						break;
				}
			}
		}
		// Only the Default options are used as fallback here; unlike CreateSpinner, no blank item
		// is added, so the list may stay empty.
		if(list.size()==0)
		{
			SpinnerItemlist = GetDefaultOptionByGuid(data.getGuid());
			if(SpinnerItemlist!=null){
                for(SpinnerItem item:SpinnerItemlist)
                {
                    list.add(item.getValue());
                }
            }
		}
		if(iscascade)
		{
			sp.setTag(data.getTitle()+"!@#"+detCount);
			data.setTag(data.getTitle()+"!@#"+detCount);
			elementGuidList.add(data.getGuid());
			detCount++;
			if(cascadecode == 2)
				detList.add(sp);
			// Only parent controls (code 1) get the shared watcher; in edit mode it is added
			// below, after the saved value matches.
			if(!isEdit && cascadecode == 1)
				sp.AddTextChangedListener(watcher);
			DropEditTextAdapter adaper = new DropEditTextAdapter(cotxt, list);
			sp.setAdapter(adaper);
		}
		else
		{
			DropEditTextAdapter adapter = new DropEditTextAdapter(cotxt, list);	
	        sp.setAdapter(adapter);
		}
		if(isEdit)
		{
			if(data.getValue()!=null)
			{
				// The saved text is shown even when it is not among the options; the selection,
				// the DependentKey pair and the watcher follow only on a match.
				sp.SetDefaultValue(data.getValue());
				int count=list.size();
				for(int k=0;k<count;k++){
					if(data.getValue().equals(list.get(k).toString())){
						sp.setSelection(k);
						String[] curkey = {data.getXmlNodeName(),list.get(k).toString()};
						DependentKey.add(curkey);
						if(iscascade && cascadecode == 1)
							sp.AddTextChangedListener(watcher);
						break;
					}
				}
			}
			else
			{
				String[] curkey = {"Default","Default"};
				DependentKey.add(curkey);
			}
		}
		
		LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
		sp.setLayoutParams(lp_element);
		return sp;
    }

    /**
     * 文本框变改时事件，由于级联问题，事件需要调用指定联动方法（级联）
     */
    TextWatcher watcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// The parent's text is used as the foreign key; for example, typing "X" keeps only
			// child options whose ForeignKey is "X".
			String foreignKey = text.toString();
			int iRow=0;
			for (iRow=0;iRow<detListGuids.size();iRow++){
				List<String> list = new ArrayList<String>();
				for(OptionInfo oi : optionList)
				{
					if(oi.getElementGuid().equals(detListGuids.get(iRow)) && oi.getForeignKey()!=null && oi.getForeignKey().equals(foreignKey))
					{
						String spi = oi.getName();
						list.add(spi);
					}
				}
				DropEditText sp=detList.get(iRow);
				// A child with no matching options gets an empty adapter; there is no Default
				// fallback on this path.
				DropEditTextAdapter adaper = new DropEditTextAdapter(cotxt, list);
				sp.setAdapter(adaper);
			}
			// Each dependent EditText takes the name of the first matching option and keeps its
			// text when nothing matches.
			for (iRow=0;iRow<etListGuids.size();iRow++){
				for(OptionInfo oi : optionList)
				{
					if(oi.getElementGuid().equals(etListGuids.get(iRow)) && oi.getForeignKey()!=null && oi.getForeignKey().equals(foreignKey))
					{
						EditText sp=etList.get(iRow);
						sp.setText(oi.getName());
						break;
					}
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}	 
	};

    /**
     * 构造方法-构造含Number类型的对象
     * @param data 元素数据（一个元素包含的内容）
     */
    private EditText CreateNumber(ElementInfo data)
    {
    	EditText et = new EditText(cotxt);
    	et.setTag(data.getTitle());
    	et.setBackgroundResource(R.drawable.edittextstyle);
    	et.setPadding(1, 0, 0, 0);
    	et.setText(data.getValue());
    	// Restricts input to digits; CreateNumberDecimal differs only by also allowing a decimal
    	// point.
    	et.setInputType(InputType.TYPE_CLASS_NUMBER);
    	LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
    	et.setLayoutParams(lp_element);
    	return et;
    }

    /**
     * 构造方法-构造含NumberDecimal类型的对象
     * @param data 元素数据（一个元素包含的内容）
     */
    private EditText CreateNumberDecimal(ElementInfo data)
    {
    	EditText et = new EditText(cotxt);
    	et.setTag(data.getTitle());
    	et.setBackgroundResource(R.drawable.edittextstyle);
    	et.setPadding(1, 0, 0, 0);
    	et.setText(data.getValue());
    	et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    	LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
    	et.setLayoutParams(lp_element);
    	return et;
    }
    
    private Switch CreateSwitch(ElementInfo data)
    {
    	Switch sw = new Switch(cotxt);
    	sw.setTextOff("否");
    	sw.setTextOn("是");

    	sw.setTag(data.getTitle());
    	// Checked only when the stored value is exactly "是"; SerializationData writes "是" or "否"
    	// back.
    	sw.setChecked("是".equals(data.getValue()));
    	LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
    	lp_element.gravity = Gravity.CENTER_HORIZONTAL;
		lp_element.leftMargin=20;
    	sw.setLayoutParams(lp_element);
    	return sw;
    }
    /**
     * 构造方法-构造含DateTime类型的对象
     * @param data 元素数据（一个元素包含的内容）
     */
    private EditText CreateDateTime(ElementInfo data){
    	EditText et = new EditText(cotxt);
    	et.setText(data.getValue());
    	et.setPadding(1, 0, 0, 0);
    	et.setTag(data.getTitle());
    	et.setBackgroundResource(R.drawable.edittextstyle);
    	// Returning true consumes every touch; only ACTION_DOWN opens the date dialog, which
    	// starts at today's date rather than at the field's current text.
    	et.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					AlertDialog.Builder builder = new AlertDialog.Builder(cotxt);  
					@SuppressLint("InflateParams") View view = View.inflate(cotxt, R.layout.datetime, null);  
				    final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);  
				   
				    builder.setView(view);  
				    
				    Calendar cal = Calendar.getInstance();  
				    cal.setTimeInMillis(System.currentTimeMillis());  
				    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),  
				            cal.get(Calendar.DAY_OF_MONTH), null);  
				    // The touch is forwarded with input type TYPE_NULL so the field takes focus
				    // and caret without showing the soft keyboard, then the original type is
				    // restored.
				    int inType= et.getInputType();// backup the input type
				    et.setInputType(InputType.TYPE_NULL); // disable soft input
				    et.onTouchEvent(event); // call native handler
				    et.setInputType(inType); // restore input type 
				    et.setSelection(et.getText().toString().length());
				    builder.setTitle("选取日期");  
				    builder.setPositiveButton("确  定",  
				            new DialogInterface.OnClickListener() {  
				                @SuppressLint("DefaultLocale")
				                @Override  
				                public void onClick(DialogInterface dialog, int which) {  
				                	
				                	StringBuffer sb = new StringBuffer();  
				                	// DatePicker months are 0-based, hence +1; month index 0 is
				                	// written as "01", giving a year-month-day text with two-digit
				                	// month and day.
				                	sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),  
				                	          datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				                	et.setText(sb); 
				                	et.requestFocus(); //强制获取焦点
				                    dialog.cancel();  
				                    if (dialog != null) {  
				                        dialog.dismiss();  
				                    }  
				                }  
				            });
				    final Dialog dialog = builder.create();
				    dialog.show();
				}
				
				return true;
			}
		});
    	LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
    	et.setLayoutParams(lp_element);
    	return et;
    }
    
    /**
     * 构造方法-构造含DateTimeBox类型的对象
     * @param data 元素数据（一个元素包含的内容）
     */
    private EditText CreateDateTimeBox(ElementInfo data){
    	EditText et = new EditText(cotxt);
    	et.setText(data.getValue());
    	et.setPadding(1, 0, 0, 0);
    	et.setTag(data.getTitle());
    	et.setBackgroundResource(R.drawable.edittextstyle);
    	et.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// The helper is given the current text and writes the picked date and time
					// back into this EditText.
					DateTimePickDialogUtil dateTimePicKDialog = 
							new DateTimePickDialogUtil(DynamicActivity.this, et.getText().toString());
					dateTimePicKDialog.dateTimePicKDialog(et);
				}
				return true;
			}
		});
    	LinearLayout.LayoutParams lp_element = new LinearLayout.LayoutParams(width-40,height/20);
		lp_element.leftMargin=20;
    	et.setLayoutParams(lp_element);
    	return et;
    }
    
    /**
     * 构造方法-构造提交按钮
     */
    private Button CreateSubmit()
    {
    	Button btcommit = new Button(cotxt);
		LinearLayout.LayoutParams lp_commit = new LinearLayout.LayoutParams(width/3,height/17);
		lp_commit.gravity=Gravity.CENTER_HORIZONTAL;
		lp_commit.topMargin=60;
		lp_commit.bottomMargin=45;
		btcommit.setLayoutParams(lp_commit);
		btcommit.setBackgroundResource(R.drawable.commitstyle);
		btcommit.setText("提交");
		btcommit.setTextSize(textSize);
		btcommit.setTextColor(getResources().getColor(R.color.white));
		btcommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getNumber falls back to 1, so forms without that field, or with unparseable text
				// in it, pass this check.
				if(getNumber() <1)
					Toast.makeText(getApplicationContext(), "监管码数量不能少于1个!", Toast.LENGTH_SHORT).show();
				else
				{
					// SerializationData returns either XML with the expected root tag or the title
					// of the first empty required field; the prefix tells the two apart.
					String xmlData = SerializationData();
					if(xmlData.startsWith("<样品>"))
					{
						Log.i("DynamicActivity-样品", xmlData);
						mDialog= new ProgressDialog(DynamicActivity.this);
				        mDialog.setTitle("保存");
				        mDialog.setMessage("正在提交数据，请稍候...");
				        mDialog.show();
				        // The upload runs off the main thread; its result comes back through
				        // handler codes 2 and 3.
				        Thread saveData = new Thread(new saveDataThread(xmlData));
				        saveData.start();
					}
					else
					{
						Toast.makeText(getApplicationContext(), xmlData+"不能为空！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		return btcommit;
    }
    /**
     * 动态构造界面
     */
    private void ConstractionView()
    {
    	// A fresh ScrollView and layout are made on each call, so the controls are rebuilt from
    	// elementList every time.
    	sv = new ScrollView(cotxt); 
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp_ele = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(lp_ele);
        if(elementList.size()>0)
		{
			for (int i = 0; i < elementList.size(); i++) {
				ElementInfo data = elementList.get(i);
				// Type has the form "Kind|cascade|parent", e.g. "Spinner|2|Province" gives cascade
				// code 2 and parent "Province"; "EditText|Province" names only a parent. A Spinner
				// type without a numeric second part throws, which both callers catch and show as
				// a toast.
				String wholetype = data.getType();
				if(wholetype==null)
					wholetype="";
				String[] type=wholetype.split("\\|");
				int cascadecode=0;
				String fatherSpinner="";
				if("Spinner".equals(type[0]))
				{
					cascadecode=Integer.parseInt(type[1]);
					if(type.length==3)
						fatherSpinner=type[2];
				}
				else
					if("SpinnerText".equals(type[0])){
						cascadecode=Integer.parseInt(type[1]);
						if(type.length==3)
							fatherSpinner=type[2];
					}
					else
						if("EditText".equals(type[0])){
							if(type.length==2){
								fatherSpinner=type[1];
							}
						}
				// Elements with no kind get neither label nor control; an unknown kind still gets
				// a title label but no input.
				if(type[0]==null||"null".equals(type[0])||"".equals(type[0]))
					continue;
				TextView title = new TextView(cotxt);
				title.setText(data.getTitle());
				title.setTextSize(textSize);
				LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_title.topMargin=20;
				lp_title.leftMargin=20;
				title.setLayoutParams(lp_title);
				linearLayout.addView(title);
				if("EditText".equals(type[0])) {
					EditText et = CreateEditText(data,fatherSpinner);
					linearLayout.addView(et); 					
				}
				else
					if("Spinner".equals(type[0])) {
						Spinner sp = CreateSpinner(data,cascadecode,fatherSpinner);
						linearLayout.addView(sp);
					}
					else if("SpinnerText".equals(type[0])) {
						DropEditText sp = CreateDropEditText(data,cascadecode,fatherSpinner);
						linearLayout.addView(sp);
					}
					else if("Number".equals(type[0])) {
						EditText et = CreateNumber(data);
						linearLayout.addView(et);
					}
					else if("NumberDecimal".equals(type[0])) {
						EditText et = CreateNumberDecimal(data);
						linearLayout.addView(et);
					}
					else if("Switch".equals(type[0])) {
						Switch sw = CreateSwitch(data);
						linearLayout.addView(sw);
					}
					else if("DateTime".equals(type[0])) {
						EditText et = CreateDateTime(data);
						linearLayout.addView(et);
					}
				    else if("DateTimeBox".equals(type[0])) {
					    EditText et = CreateDateTimeBox(data);
					    linearLayout.addView(et);
				    }
			}
			// The submit button and the form are added only when there are elements; otherwise the
			// ScrollView stays empty.
			Button btcommit = CreateSubmit();
			linearLayout.addView(btcommit);
			sv.addView(linearLayout);
		}
  		// The action bar is inflated again and put above the form at index 0 with a fixed
  		// 100-pixel height; findViewById below then finds its title and back button in this new
  		// content view.
  		LayoutInflater inflater = LayoutInflater.from(cotxt);
		View actionbar = inflater.inflate(R.layout.actionbar, null);
		LinearLayout elements = new LinearLayout(this);
		elements.setOrientation(LinearLayout.VERTICAL);
		elements.addView(sv);
		LinearLayout.LayoutParams actionbarlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,100);
		elements.addView(actionbar,0,actionbarlp);
  		setContentView(elements);
	    
  		title = (TextView) findViewById(R.id.tabtitle);
		// Ids longer than 10 characters show the first 9 plus an ellipsis; a 12-character id shows
		// 9 characters and "…".
		title.setText(forminfo.getFormId().length()>10?(forminfo.getFormId().substring(0, 9)+"…"):forminfo.getFormId());
		img_back=(ImageButton) findViewById(R.id.img_tabback);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    /**
     * 获取样品份数
     * 返回: Int 份数
     */
    private int getNumber(){
    	int num=1;
		try {
			// Found by tag, so the field's title must match exactly; a missing view or bad number
			// is caught and 1 is returned.
			EditText t = (EditText)sv.findViewWithTag("监管码数量");
			num = Integer.parseInt(t.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
    }

    private List<OptionInfo> GetOptionListByFromId(String formId)
    {
    	List<OptionInfo> list=new ArrayList<OptionInfo>();
    	// Fetches options only for Spinner and EditText elements of the form, with the form id
    	// bound as a query parameter.
    	String sql="select * from OptionInfo where ElementGuid in (select Guid from ElementInfo where ( Type like 'Spinner%' or Type like 'EditText%' ) and FormGuid in (select Guid from FormInfo where FormId =?))";
    	// The handle may have been closed and set to null by the back key, so it is reopened on
    	// demand.
    	if(dbr==null) dbr=db.getReadableDatabase();
    	Cursor c=dbr.rawQuery(sql, new String[]{formId});
    	if(c.getCount()>0)
    	{
    		c.moveToFirst();
    		while(!c.isAfterLast())
    		{
    			OptionInfo oi=new OptionInfo();
    			oi.setElementGuid(c.getString(c.getColumnIndex("ElementGuid")));
    			oi.setGuid(c.getString(c.getColumnIndex("Guid")));
    			oi.setForeignKey(c.getString(c.getColumnIndex("ForeignKey")));
    			oi.setName(c.getString(c.getColumnIndex("OptionName")));
    			list.add(oi);
    			c.moveToNext();
    		}
    	}
    	c.close();
    	return list;
    }
    
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The index comes from the tag suffix; the selected text becomes the foreign key for
			// the next Spinner.
			int curlocation=-1;
			List<SpinnerItem> li = new ArrayList<SpinnerItem>();
			String selectedItem ="";
			String[] tag = parent.getTag().toString().split("!@#");
			if(tag.length>1)
			{
				curlocation = Integer.parseInt(tag[1]);
				selectedItem = adaptList.get(curlocation).getItem(position).toString();
			}
			// Matching is by ForeignKey across all options, not limited to the next element's
			// guid.
			for(OptionInfo oi:optionList)
			{
				if(selectedItem.equals(oi.getForeignKey()))
				{
					SpinnerItem spi=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
					li.add(spi);
				}
			}
			// Fallback order: first the Default options of the element registered next in
			// spListGuids, then a single blank item, so the next Spinner never ends up without
			// an entry.
			if(li.size()==0)
			{
				if(curlocation < (spListGuids.size()-1))
				{
					li = GetDefaultOptionByGuid(spListGuids.get(curlocation+1));
				}
				if(li.size()==0)
				{
					li.add(new SpinnerItem("",""," "));
				}
			}
			// The last Spinner in the chain has no successor, so nothing is refilled; otherwise
			// the stored list is refilled in place and given a new adapter.
			if(curlocation < (Listli.size()-1))
			{
				Listli.get(curlocation + 1).clear();
				for(SpinnerItem si:li)
				{
					Listli.get(curlocation + 1).add(si);
				}
				ArrayAdapter<SpinnerItem> adapter=new ArrayAdapter<SpinnerItem>(cotxt,android.R.layout.simple_spinner_dropdown_item,Listli.get(curlocation + 1));
				spList.get(curlocation + 1).setAdapter(adapter);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
    
    /**
     * 返回具体的值，若全为空则返回XML格式
     * 返回: String 值或XML
     */
    private String SerializationData()
	{
		// Walks the elements in order, copying each control's current value into its ElementInfo,
		// and returns early with the title of the first empty required field. "EditText" and
		// "Spinner" match by substring, so types with cascade suffixes are covered; the other
		// kinds must match exactly.
		String value="";
		for(int i=0;i<elementList.size();i++){
			ElementInfo data = elementList.get(i);
			if(data.getType()==null) continue;
			if(data.getType().contains("EditText")) {
				EditText et = (EditText)sv.findViewWithTag(data.getTitle());
				value = et.getText().toString().trim();
				if("".equals(value))
				{
					// An empty value with no rule text counts as required; with rule text,
					// IsRequired decides.
					String requiredInfo = data.getSplitchar();
					if(requiredInfo.length()>0)
					{
						if(IsRequired(requiredInfo))
							return data.getTitle(); //返回值不可为空的具体值，如：到站日期
						else
							data.setValue(value);
					}
					else{
						return data.getTitle();
					}
				}
				else
					data.setValue(value);
			}
			else
				if(data.getType().contains("Spinner")) {
					// Uses the stored tag, which for cascading controls includes the "!@#" index
					// suffix.
					if(data.getType().contains("SpinnerText"))
						value=((DropEditText)sv.findViewWithTag(data.getTag().trim())).getText().trim();
					else
						value=((Spinner)sv.findViewWithTag(data.getTag().trim())).getSelectedItem().toString().trim();
					if("".equals(value))
					{
						String requiredInfo = data.getSplitchar();
						if(requiredInfo.length()>0)
						{
							if(IsRequired(requiredInfo))
								return data.getTitle(); //返回值不可为空的具体值，如：到站日期
							else
								data.setValue(value);
						}
						else{
							return data.getTitle();
						}
					}
					else
						data.setValue(value);
				}
				else
					if("DateTime".equals(data.getType()))
					{
						EditText et = (EditText)sv.findViewWithTag(data.getTitle());
						value = et.getText().toString().trim();
						if("".equals(value))
						{
							return data.getTitle(); //返回值不可为空的具体值
						}
						else
							data.setValue(value);
					}
					else
						if("Switch".equals(data.getType()))
						{
							Switch sw = (Switch)sv.findViewWithTag(data.getTitle());
							if(sw.isChecked())
								value = "是";
							else
								value = "否";
							data.setValue(value);
						}
						else
							if("Number".equals(data.getType()))
							{
								EditText et = (EditText)sv.findViewWithTag(data.getTitle());
								value = et.getText().toString().trim();
								if("".equals(value))
								{
									String requiredInfo = data.getSplitchar();
									if(requiredInfo.length()>0)
									{
										if(IsRequired(requiredInfo))
											return data.getTitle(); //返回值不可为空的具体值，如：到站日期
										else
											data.setValue(value);
									}
									else{
										return data.getTitle();
									}
								}
								else
									data.setValue(value);
							}
							else
								if("NumberDecimal".equals(data.getType()))
								{
									EditText et = (EditText)sv.findViewWithTag(data.getTitle());
									value = et.getText().toString().trim();
									if("".equals(value))
									{
										String requiredInfo = data.getSplitchar();
										if(requiredInfo.length()>0)
										{
											if(IsRequired(requiredInfo))
												return data.getTitle(); //返回值不可为空的具体值，如：到站日期
											else
												data.setValue(value);
										}
										else{
											return data.getTitle();
										}
									}
									else
										data.setValue(value);
								}
						else
							if("DateTimeBox".equals(data.getType()))
							{
								EditText et = (EditText)sv.findViewWithTag(data.getTitle());
								value = et.getText().toString().trim();
								if("".equals(value))
								{
									return data.getTitle(); //返回值不可为空的具体值
								}
								else
									data.setValue(value);
							}
		}
		// Elements matched by no branch keep the value they were loaded with.
		return ElementInfo.getXMLText(elementList);
	}
    /**
     * 判断该项是否为必须项
     * @param tag 验证规则
     * 返回: boolean 是否必须
     */
	private boolean IsRequired(String tag)
	{
		// A four-part rule "Kind|tag|value|NotRequired" makes the field optional only while the
		// control with that tag shows that value. For example, "Spinner|Type|None|NotRequired"
		// allows empty while the Spinner tagged "Type" shows "None". A bare "NotRequired" is
		// always optional; any other rule means required.
		String[] requiredArr=tag.split("\\|");
		if(requiredArr.length==4)
		{
			if(requiredArr[0].contains("Spinner"))
			{
				if(requiredArr[0].contains("SpinnerText"))
				{
					if(requiredArr[2].equals(((DropEditText) sv.findViewWithTag(requiredArr[1])).getText())
							&& "NotRequired".equals(requiredArr[3]))
						return false;
				}
				else if(requiredArr[2].equals(((Spinner) sv.findViewWithTag(requiredArr[1])).getSelectedItem().toString())
						&& "NotRequired".equals(requiredArr[3]))
					return false;
			}
			else if (requiredArr[2].equals(((EditText) sv.findViewWithTag(requiredArr[1])).getText().toString())
					&& "NotRequired".equals(requiredArr[3]))
				return false;
		}
		else if("NotRequired".equals(tag))
			return false;
		return true;
	}
    /**
     * 获取元素列表数据
     * 返回: List<ElementInfo> 列表
     */
	private List<ElementInfo> GetElement()
	{
		List<ElementInfo> li=new ArrayList<ElementInfo>();
		// Rows come back in OrderId order, which sets both the form layout and the XML element
		// order.
		String sql="select * from ElementInfo where FormGuid in (select Guid from FormInfo where FormId=?) order by OrderId";
		if(dbr==null) dbr=db.getReadableDatabase();
		Cursor c=dbr.rawQuery(sql, new String[]{forminfo.getFormId()});
		if(c.getCount()>0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				ElementInfo m=new ElementInfo();
				m.setGuid(c.getString(c.getColumnIndex("Guid")));
				m.setElementId(c.getString(c.getColumnIndex("ElementId")));
				m.setTitle(c.getString(c.getColumnIndex("Title")));
				m.setXmlNodeName(c.getString(c.getColumnIndex("XmlNodeName")));
				m.setType(c.getString(c.getColumnIndex("Type")));
				// Literal "null" strings in Splitchar and Description become empty; Description
				// serves as the initial value.
				m.setSplitchar("null".equals(c.getString(c.getColumnIndex("Splitchar")))?"":c.getString(c.getColumnIndex("Splitchar")));
				m.setValue("null".equals(c.getString(c.getColumnIndex("Description")))?"":c.getString(c.getColumnIndex("Description")));
				li.add(m);
				c.moveToNext();
			}
		}
		c.close();
		// The form version is read here so saveDataThread can stamp it on new records.
		sql="select Ver from FormInfo where FormId=?";
		c=dbr.rawQuery(sql, new String[]{forminfo.getFormId()});
		if(c.getCount()>0)
		{
			c.moveToFirst();
			currentFormVersion=c.getString(0);
		}
		c.close();
		return li;
	}
	
	static String unescapeHtml(String s) {
		for (String key : ESCAPES.keySet()) {
	        String val = ESCAPES.get(key);
	        // replaceAll treats the key as a regular expression; these keys contain no
	        // metacharacters, so they match literally.
	        s = s.replaceAll(key, val);
		}
	    return s;
	}
	/**
     * 查询服务端该样品数据
     * @param address 服务器地址
     * @param MaterialID 服务端该条样品GUID
     * @param token 当前登录凭据
     */
	@SuppressWarnings("unchecked")
	private void GetDataById(String address,String MaterialID,String token)
	{
		// Token and MaterialID are appended without further encoding here; GetDataThread encodes
		// the token only when it contains '+'.
		String urlStr=address+"/Service/MobileDeviceWebSvr.asmx/GetSampleInfo?token="+token+"&sampleGuid="+MaterialID;
		Message msg = handler.obtainMessage();
		try{
			URL url=new URL(urlStr);
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			// Only a 5-second connect timeout is set; no read timeout is set.
			conn.setConnectTimeout(5*1000);
			conn.setRequestMethod("GET");
			int responseCode=conn.getResponseCode();
			if(responseCode==200){
				InputStream in=conn.getInputStream();
				// The result array holds a success flag, then the form, elements and options on
				// success, or an error message at index 1.
				Object[] rst=MyFunction.getData(in);
				in.close();
				if((Boolean)rst[0])
				{
					// These fields are written on the worker thread and read on the main thread
					// after message 1 is delivered.
					forminfo=(FormInfo)rst[1];
					elementList=(List<ElementInfo>)rst[2];
					optionList=(List<OptionInfo>)rst[3];
					// Rule strings (Splitchar) are taken from the local table by XmlNodeName
					// before the view is built.
					elementList=getRuleInSave(elementList);
					// Message codes: 0 fetch failed, 1 data loaded, 2 save succeeded, 3 save
					// failed.
					msg.what=1;
					handler.sendMessage(msg);
				}
				else{
					Bundle bd=new Bundle();
					bd.putString("error", rst[1].toString());
					msg.setData(bd);
					msg.what=0;
					handler.sendMessage(msg);
				}
			}
			else{
				Bundle bd=new Bundle();
				bd.putString("error", "连接服务器失败!"+ "错误码："+ responseCode);
				msg.setData(bd);
				msg.what=0;
				handler.sendMessage(msg);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			Bundle bd=new Bundle();
			bd.putString("error", "连接服务器获取出现异常！");
			msg.setData(bd);
			msg.what=0;
			handler.sendMessage(msg);
		}
	}
	class GetDataThread implements Runnable{

		@Override
		public void run() {
			String token = ad.getLoginUser().getCode();
			if(token.indexOf("+")!=-1)
				token=URLEncoder.encode(token);
			GetDataById(address,MaterialID,token);
		}
		
	}
	/**
     * 获取本地元素的规则列表
     */
	private List<ElementInfo> getRuleInSave(List<ElementInfo> el)
	{
		// Uses the form id from the server response, so the local FormInfo row must have the same
		// FormId for any rules to apply.
		String sql="select * from ElementInfo where FormGuid in (select Guid from FormInfo where FormId=?) order by OrderId";
		if(dbr==null) dbr=db.getReadableDatabase();
		Cursor c=dbr.rawQuery(sql, new String[]{forminfo.getFormId()});
		if(c.getCount()>0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				for(int i=0;i<=el.size()-1;i++)
				{
					// Each local row overwrites Splitchar on every element with the same
					// XmlNodeName; elements without a local match keep their own rule.
					if(el.get(i).getXmlNodeName().equals(c.getString(c.getColumnIndex("XmlNodeName"))))
						el.get(i).setSplitchar("null".equals(c.getString(c.getColumnIndex("Splitchar")))?"":c.getString(c.getColumnIndex("Splitchar")));
				}
				c.moveToNext();
			}
		}
		c.close();
		return el;
	}
	
	/**
     * 该元素没有子选项时,获取默认选项(Default)
     */
    private List<SpinnerItem> GetDefaultOptionByGuid(String guid)
    {
    	List<SpinnerItem> li=new ArrayList<SpinnerItem>();
    	for(OptionInfo oi:optionList)
    	{
    		// Matches options whose ForeignKey is literally "Default"; the result is a new list
    		// that may be empty but is never null.
    		if("Default".equals(oi.getForeignKey())&&guid.equals(oi.getElementGuid()))
    		{
    			SpinnerItem spi=new SpinnerItem(oi.getGuid(),oi.getForeignKey(),oi.getName());
    			li.add(spi);
    		}
    	}
    	return li;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// A result for request code 0 passes RESULT_OK up to this activity's caller and closes
			// it.
			if(resultCode==RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Closes the read handle and sets it to null, so the query methods reopen it if they
			// run again.
			if(dbr!=null)
			{
				dbr.close();
				dbr=null;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	class saveDataThread implements Runnable{
        public saveDataThread(String data){
             xmldata=data;
        }
        String xmldata;
        @Override
        public void run() {
        	String token = ad.getLoginUser().getCode();
          	String fdata="",ftype="",fformId="";
			try {
				// The XML and form id are URL-encoded as gb2312; if that encoding fails, the
				// values stay empty strings.
				fdata = URLEncoder.encode(xmldata,"gb2312");
				fformId = URLEncoder.encode(forminfo.getFormId(),"gb2312");
				ftype=fformId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// New records get the local form version; edits keep the version that came with the
			// server response.
			if(!isEdit)
				forminfo.setVer(currentFormVersion);
			// Clearing MaterialID here also means the handler passes an empty MaterialID to the
			// next screen after a copy.
			if(isCopyData)
				MaterialID="";
			// A first element of "true" means success; otherwise the second element is shown as
			// the error.
			String[] rst = MyFunction.SavaDataServer(address,token,projectId,MaterialID,ftype,fformId,forminfo.getVer(),false,fdata);
			Message msg=handler.obtainMessage();
			if("true".equals(rst[0])){
				msg.what=2;
			}else{
				Bundle bd=new Bundle();
				bd.putSerializable("error", rst[1]);
				msg.setData(bd);
				msg.what=3;
			}
			handler.sendMessage(msg);
        }
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing and closes the read handle as the activity ends.
		if(mDialog!=null)
			mDialog.dismiss();
		if(dbr!=null)
			dbr.close();
		super.onDestroy();
	}

	Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		// Runs on the main thread, so this is where views are built and dialogs closed;
    		// mDialog is always set before any worker thread starts.
    		switch (msg.what) {
				case 0:
					mDialog.cancel();
					String error=msg.getData().getString("error");
					Toast.makeText(getApplicationContext(), "获取数据失败！" + error, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					try{
						// Edit mode builds the form here, after GetDataById has filled elementList
						// and optionList.
						ConstractionView();
					}catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}finally{
					    mDialog.cancel();
                    }
					break;
				case 2:
					mDialog.cancel();
					Toast.makeText(getApplicationContext(), "提交成功！", Toast.LENGTH_SHORT).show();
					try {
						// Pauses the main thread for 500 ms before opening the next screen.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Opens the sample list with the project details, reports RESULT_OK to the
					// caller and closes this screen with a slide animation.
					Bundle bundle=new Bundle();
					bundle.putString("projectId", projectId);
					bundle.putString("projectName", projectName);
					bundle.putString("workName", workName);
					bundle.putString("MaterialID", MaterialID);
					Intent list = new Intent();
					list.putExtras(bundle);
					list.setClass(DynamicActivity.this, SampleTabActivity.class);
					startActivity(list);
					setResult(RESULT_OK);
					finish();
					DynamicActivity.this.overridePendingTransition(R.drawable.left_in, R.drawable.right_out);
					break;
				case 3:
					mDialog.cancel();
					String error2=msg.getData().getString("error");
					Toast.makeText(getApplicationContext(), "提交失败！" + error2, Toast.LENGTH_SHORT).show();
					break;
				default:
					
					break;
			}
    	}
    };
}
