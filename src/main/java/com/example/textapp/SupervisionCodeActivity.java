/*
 * Collects a set number of supervision codes by QR scanning, checks each one with the server, and
 * then binds the whole list to a sample. The scan button's label decides what it does: while fewer
 * codes than the target are listed it opens the scanner, and once the list is full it asks to
 * bind. Each scanned value is read from the shared AppData object. A value already in the list is
 * rejected; otherwise a validation task checks it before it is added to mData, which the list
 * adapter shares and edits when a row is deleted. Binding runs on a plain thread and reports back
 * through the handler, which then leads either to the photo screen or to the witness tabs.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.MyFunction;
import com.example.classes.ResponseCode;
import com.example.gps.GPSInformation;
import com.example.qr_codescan.MipcaActivityCapture;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SupervisionCodeActivity extends Activity {
	
	/**
	 * Request code for the scanner activity; onActivityResult acts only on results that carry this
	 * code.
	 */
	protected static final int SCANCODE=1;
	private AppData ad;
	private String address="";
	private String token;
	private Button scanCode;
	private ImageButton back;
	private ListView listView;
	private CodeAdapter adap;
	private TextView tv;
	/**
	 * Target count taken from the "Number" extra, or 1 if it is absent; reaching it switches the
	 * button to binding.
	 */
	private int codeNum=0;
	private String ProjectName="";
	private String ProjectGuid="";
	private String MaterialID="";
	/**
	 * Sample data from the starting intent, sent as the data field of the bind request.
	 */
	private String data="";
	/**
	 * Kept so the incoming extras can be forwarded to the photo screen after a successful bind.
	 */
	private Bundle bd;
	private String scannedCode="";
	/**
	 * Background job for the bind request. It URL-encodes the code list and the sample data as
	 * GB2312, then calls BindCode with a token read afresh from the logged-in user. If GB2312
	 * encoding throws, the empty defaults are sent instead. The form entity in BindCode encodes
	 * these already-encoded values once more.
	 */
	class bindSuperviseCode implements Runnable
	{
		private String sampleGuid,fringeCode,sampleDdata;
		
		public bindSuperviseCode(String guid,String superviseCode,String data)
		{
			this.sampleGuid=guid;
			this.fringeCode=superviseCode;
			this.sampleDdata=data;
		}
		@Override
		public void run() {
			String ftoken=ad.getLoginUser().getCode();
			String ffringecode="";
			String fdata="";
			try {
				ffringecode = java.net.URLEncoder.encode(fringeCode,"gb2312") ;
				fdata = java.net.URLEncoder.encode(sampleDdata,"gb2312") ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			BindCode(address,ftoken,sampleGuid,ffringecode,fdata) ;
		}		
	}	
	/**
	 * Each row maps "sequenceNum" to its 1-based Integer position and "code" to the code string;
	 * every CodeAdapter here is handed this same list object.
	 */
	private ArrayList<HashMap<String,  Object>> mData;//listview适配器实体数据源对象
	/**
	 * Stores a row's views in the row's tag so that a recycled row can skip the findViewById
	 * lookups.
	 */
	public class ViewHolder
	{
		public TextView tv_sequenceNumber;
		public TextView tv_code;
		public Button bt_delete;
	}
	/**
	 * Renders numbered code rows, each with a delete button. It is built around mData itself, so a
	 * deletion here changes the list that Exist and the bind step read.
	 */
	public class CodeAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<HashMap<String,  Object>> data;//定义私有变量
	    private LayoutInflater layoutInflater;

		public CodeAdapter(Context ctx,ArrayList<HashMap<String,  Object>> codeData)
		{
			this.data=codeData;
			this.context=ctx;
			layoutInflater=LayoutInflater.from(context);
		}
	    public int getCount() {         
	        return data.size();
	    } 

	    public Object getItem(int position) {  
	        return data.get(position);
	    }

	    
	    public long getItemId(int position) {  
	        return position;
	    }
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh=new ViewHolder();
			if(convertView==null)
			{
                convertView = layoutInflater.inflate(R.layout.supervisioncode_item, null);
                vh.tv_sequenceNumber=(TextView) convertView.findViewById(R.id.tv_sequencenumber);
                vh.tv_code=(TextView) convertView.findViewById(R.id.tv_codenumber);
                vh.bt_delete=(Button) convertView.findViewById(R.id.bt_deletecode);
                convertView.setTag(vh);
			}
			else
			{
				vh=(ViewHolder) convertView.getTag();
			}
			// sequenceNum is stored as an Integer, hence toString rather than a cast to String.
			vh.tv_sequenceNumber.setText(data.get(position).get("sequenceNum").toString());
			vh.tv_code.setText((String) data.get(position).get("code"));
			vh.bt_delete.setTextColor((getResources().getColor(R.color.red)));
			// 1-based number of this row, used in the prompt and to decide which later rows to
			// renumber.
			final int sequence=position+1;
			vh.bt_delete.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					if(sequence!=0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
				        builder.setTitle("提示"); //设置标题
				        builder.setMessage("确定要删除第"+sequence+"个监管码吗？"); //设置内容
				        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				        	// Rows after the deleted one shift down by one before it is removed.
				        	// With rows 1, 2, 3 and row 2 deleted, i takes only the value 2,
				        	// turning 3 into 2; removing index 1 then leaves rows 1 and 2.
				        	for(int i=sequence;i<data.size();i++)
				        	{
				        		data.get(i).put("sequenceNum", Integer.parseInt(data.get(i).get("sequenceNum").toString())-1);
				        		
				        	}
							data.remove(sequence-1);
							// A new adapter is set so the list redraws with the renumbered data.
							adap=new CodeAdapter(context,data);
							listView.setAdapter(adap);   
							// The list is now below the target count, so the button goes back to
							// scanning.
							if("绑定监管码".equals(scanCode.getText().toString()))
							{
								scanCode.setText("扫描二维码");
							}
				          }
				        });
				        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {
				        	  dialog.dismiss();
				          }
				        });
				        builder.show();//显示dialog具体内容
						
					}							
				}
			});
			return convertView;
		}
	}
	private ProgressDialog mDialog;
	/**
	 * Reads the project, material and sample extras, shows the target count, and wires the back
	 * and scan buttons. The starting intent must carry extras, because bd is read directly.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_supervisioncode);
		Log.i("SupervisionCodeActivity", "SupervisionCodeActivity->onCreate");
		scanCode = (Button)findViewById(R.id.bt_scancode);
		back=(ImageButton)findViewById(R.id.btn_codeback);
		listView = (ListView)findViewById(R.id.codelist);
		tv=(TextView)findViewById(R.id.codetitle);
		mData=new ArrayList<HashMap<String,Object>>();
		Intent in=getIntent();
		bd=in.getExtras();
		codeNum=bd.getInt("Number", 1);
		ProjectName=bd.getString("projectName");
		ProjectGuid=bd.getString("projectId");
		MaterialID=bd.getString("MaterialID");
		data=bd.getString("sampleData");
		tv.setText("监管码数量："+codeNum+"个");
	    ad = (AppData)getApplication();
	    address=ad.getAddress();
	    // ValidCodeTask sends this token; the bind thread reads its own token from AppData again.
	    token=ad.getLoginUser().getCode();
	    back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}	    	
	    });
	    scanCode.setOnClickListener(new View.OnClickListener(){  //扫描二维码,设置二维码按钮的监听事件
	    	
			@Override
			public void onClick(View arg0) {
				
				// The label acts as the mode switch: the scan label opens the scanner, and any
				// other label, which is set once the list is full, asks to bind.
				if("扫描二维码".equals(scanCode.getText().toString()))
				{
					// Starts the scanner for a result under SCANCODE; the scanned code comes back
					// through AppData rather than through the result intent.
					Bundle bundle=new Bundle();  
					  bundle.putString("type", "SuperviseCode");
					  Intent intent=new Intent();     
					  intent.putExtras(bundle);  
					  intent.setClass(SupervisionCodeActivity.this,MipcaActivityCapture.class); 
					  startActivityForResult(intent,SCANCODE);				
				}
				else
				{
					//绑定监管码
					final AlertDialog.Builder builder = new AlertDialog.Builder(SupervisionCodeActivity.this);  //先得到构造器
			        builder.setTitle("提示"); //设置标题
			        builder.setMessage("确定要绑定此监管码吗？"); //设置内容
			        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			          @Override
			          public void onClick(DialogInterface dialog, int which) {
							String codelist="";
							// Joins the codes with '|' in list order. For example, A and B give
							// "A|B|", and the trailing bar is cut to leave "A|B"; an empty list
							// leaves an empty string.
							for(int i=0;i<mData.size();i++)
					        {
					        	codelist=codelist+mData.get(i).get("code").toString()+"|";
					        }
							if(codelist.length()>0)
							codelist=codelist.substring(0, codelist.length()-1);
							// mDialog is shared with ValidCodeTask and is cancelled by the handler
							// when the bind finishes.
							mDialog=new ProgressDialog(SupervisionCodeActivity.this);
					        mDialog.setTitle("绑定监管码");
					        mDialog.setMessage("正在绑定监管码，请稍候...");
					        mDialog.show();
					        // MaterialID is sent as the sample's guid.
					        Thread bindCode=new Thread(new bindSuperviseCode(MaterialID,codelist,data));
							bindCode.start();
			          }
			        });
			        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) {
			        	  dialog.dismiss();
			          }
			        });
			        builder.show();//显示dialog具体内容							        
				}
			}	    	
	    });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case SCANCODE:
			if(resultCode == RESULT_OK)
			{               			
				// The scanned value is taken from the shared AppData, not from the returned
				// intent.
				scannedCode=ad.getSuperviseCode();
	        	if(scannedCode.length()>0)
	        	{
	        	if(!Exist(scannedCode)){
	        	   ValidCodeTask spt=new ValidCodeTask(scannedCode);
	      		spt.execute(new String[0]);	
	        	}
	        	else
	        	{
	        		Toast.makeText(this,"当前列表已存在此监管码，请重新扫描！", Toast.LENGTH_LONG).show();
	        	}
	        	}
	        	else
	        	{
	        		Toast.makeText(this,"未扫描到有效数据或数据为空", Toast.LENGTH_LONG).show();
	        	}				
			}	
			break;
		default:
			break;
		}
	}
	/**
	 * Linear search of mData by each code's string form; returns true on the first match.
	 */
	private boolean Exist(String code)
	{
		boolean isExist=false;
		for(HashMap<String, Object> temp:mData)
		{
			if(code.equals(temp.get("code").toString()))
			{
				isExist=true;
				break;
			}
		}
		return isExist;
	}
	/**
	 * Posts the bind form synchronously on the calling thread, so it runs on the bind thread
	 * rather than the UI thread. It turns the outcome into handler messages: what 0 for success,
	 * and what 1 carrying an error string for every other case.
	 */
	private void BindCode(String add,String bindtoken,String guid,String code,String mdata) {
		HttpResponse httpResponse = null;
		HttpPost hp = null;		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String urlStr=add+"/Service/MobileDeviceWebSvr.asmx/BindSuperviseCode";
		try {
			hp = new HttpPost(urlStr);
			params.add(new BasicNameValuePair("token",bindtoken));
			params.add(new BasicNameValuePair("sampleGuid",guid));
			params.add(new BasicNameValuePair("FringeCode",code));//监管码
			params.add(new BasicNameValuePair("data",mdata));
			// Obtained before the request so that both status branches can send it; the catch
			// block obtains its own message.
			Message msg=handler.obtainMessage();
			hp.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse = new DefaultHttpClient().execute(hp);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{      				
				String Bindresult = EntityUtils.toString(httpResponse.getEntity());	
				// A reply with no <Msg> element counts as success; when the element is present,
				// the text between <Msg> and </Msg> is the error.
				if(Bindresult.indexOf("<Msg>")==-1)
				{
					msg.what=0;
					handler.sendMessage(msg);					
				}
				else
				{
					String error =Bindresult.substring(Bindresult.indexOf("<Msg>")+5, Bindresult.indexOf("</Msg>"));
					// Long errors are shortened for the toast: a 170-character message becomes its
					// first 160 characters plus an ellipsis, while a 164-character message passes
					// unchanged.
					if(error.length()>=165)
					{
						error=error.substring(0, 160)+"…";
					}
					Bundle bundle=new Bundle();
	    			msg.what=1;//绑定监管码失败
	    			bundle.putString("error",error);
	    			msg.setData(bundle);
	    			handler.sendMessage(msg);
				}			
			}
			else
			{
				Bundle bundle=new Bundle();
    			msg.what=1;//绑定监管码失败
    			// For a non-200 reply, the HTTP status code is appended to the message.
    			bundle.putString("error","连接服务器失败！"+httpResponse.getStatusLine().getStatusCode());
    			msg.setData(bundle);
    			handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=handler.obtainMessage();
			Bundle bundle=new Bundle();
			msg.what=1;//绑定监管码失败
			bundle.putString("error","连接服务器异常！"+e.getMessage());
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Validates one scanned code against the project with a GET request, showing mDialog
	 * meanwhile. The background step returns either the server's error code or a message text, and
	 * onPostExecute adds the code to the list only when that result is "0".
	 */
	class ValidCodeTask extends AsyncTask<String, Void, String>
	{
		private String Supervisecode;
		public ValidCodeTask(String code)
		{
			super();
			this.Supervisecode=code;
		}
		@Override
		protected void onPreExecute() {
			mDialog=new ProgressDialog(SupervisionCodeActivity.this);
			mDialog.setTitle("验证监管码");
			mDialog.setMessage("正在验证监管码，请稍候...");
			mDialog.show();			
		}
		@Override
		protected String doInBackground(String... params) {
			String result="";    		
			// A '+' in a query string would be read as a space, so the token is URL-encoded. This
			// replaces the field itself, and later tasks send the encoded value as it is.
			if(token.indexOf("+")!=-1)
			{
				token=URLEncoder.encode(token);
			}
			String fringecode="";
			try {
				fringecode = java.net.URLEncoder.encode(Supervisecode,"UTF-8") ;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	String urlStr = address+"/Service/MobileDeviceWebSvr.asmx/ValidSuperviseCode?token="+token+"&ProjectGuid="+ProjectGuid+"&FringeCode="+fringecode;
    		try {
				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Connect timeout of 5 seconds; a SocketTimeoutException is reported with its own
				// message below.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				if(conn.getResponseCode() == 200)
				{
					InputStream in = conn.getInputStream();
					try {
						// MyFunction parses the stream, and the error field of the parsed response
						// becomes the task result.
						ResponseCode rc=MyFunction.ValidSuperviseCode(in);
						result=rc.getError();
					} finally {
						// The stream and the connection are released whether parsing succeeds or
						// throws.
						in.close();
						conn.disconnect();
					}
				}
				else
				{
					result = "连接服务器失败！错误码："+conn.getResponseCode();
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				result = "连接超时，请检查地址及网络或稍候重试！";
			} catch (Exception e) {
				e.printStackTrace();
				result = "连接服务器异常！"+e.getMessage();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.cancel();
			String show=result;
			// Codes 1 to 4 map to fixed messages; any other text that is not "0", such as a
			// connection error, is shown as it is.
			if(!"0".equals(result))
			{
				if("1".equals(result))
				{
					show="此监管码已被使用，请扫描其他监管码！";
				}
				else if("2".equals(result))
				{
					show="此监管码不存在，请扫描其他监管码！";
				}
				else if("3".equals(result))
				{
					show="此监管码与当前工程信息不匹配，请扫描其他监管码！";
				}
				else if("4".equals(result))
				{
					show="二维码已经超过时效，请使用有效的二维码绑定！";
				}
				Toast.makeText(getApplicationContext(), show, Toast.LENGTH_LONG).show();
			}
			else
			{
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("sequenceNum", mData.size()+1);
				// scannedCode holds the most recently scanned code, which is the one this task
				// validated.
				map.put("code", scannedCode);
				mData.add(map);
				adap=new CodeAdapter(SupervisionCodeActivity.this,mData);
				listView.setAdapter(adap); 
				// At the target count the button switches to binding, so no further scan can start
				// until a row is deleted.
				if(mData.size()==codeNum)
				{
					scanCode.setText("绑定监管码");
				}					
			}				
		}		
	}	
    /**
     * Created on the main thread along with the activity, so messages sent from the bind thread
     * are handled on the UI thread, where dialogs and toasts can be shown.
     */
    Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
           switch (msg.what)  
           {  
           case 0:
        	   mDialog.cancel();
       		   // RESULT_OK is set before the user chooses, so the caller sees success whichever
       		   // button is pressed.
       		   SupervisionCodeActivity.this.setResult(RESULT_OK);
        	    // The dialog cannot be cancelled, so the user must choose between the photo screen
        	    // and the witness tabs.
        	    new AlertDialog.Builder(SupervisionCodeActivity.this)
        	    .setTitle("提示")
        	    .setMessage("监管码绑定成功，现在进入拍照页面吗？")
        	   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        	        	// Without GPS the dialog closes and the user stays on this screen, with
        	        	// the binding already done.
        	        	if(!GPSInformation.isGPSOPen(getApplicationContext()))
        	    		{
        	    			Toast.makeText(getApplicationContext(), "请打开GPS！", Toast.LENGTH_SHORT).show();
        	    		}
        	    		else
        	    		{
        	    			// The original extras bundle, with its project and sample fields, is
        	    			// reused and marked IsOnlySend false before the photo screen opens.
        	    			Bundle bd=SupervisionCodeActivity.this.bd;
        	    			bd.putBoolean("IsOnlySend", false);
        	    			Intent win = new Intent(); 
        	        		win.putExtras(bd);
        	        		win.setClass(SupervisionCodeActivity.this, PictureActivity.class); 
        	        		startActivity(win); 	    
        	        		overridePendingTransition(R.drawable.right_in, R.drawable.left_out);   	        		
        	        		SupervisionCodeActivity.this.finish();
        	    		}
        	        }
        	    })
        	   .setNegativeButton("返回", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
      	        	  dialog.dismiss();
        	        	Intent win = new Intent(); 
        	        	// Only the project id and name are passed on to the witness tabs.
        	        	Bundle wbd=new Bundle();
						wbd.putString("projectId", ProjectGuid);
						wbd.putString("projectName",ProjectName);
    	        		win.putExtras(wbd);
						win.setClass(SupervisionCodeActivity.this, WitnessTabActivity.class); 
						startActivity(win);  
						overridePendingTransition(R.drawable.left_in, R.drawable.right_out);
						SupervisionCodeActivity.this.finish();
        	        }

        	    }).setCancelable(false).show();  
        	 break;
           // On failure, the error text from BindCode is shown after the prefix, and the list
           // stays in place for another try.
           case 1:
	      	   mDialog.cancel();
	      	   Bundle bundle=msg.getData();
	      	   Toast.makeText(SupervisionCodeActivity.this.getApplicationContext(), "绑定失败！"+bundle.getString("error"), Toast.LENGTH_SHORT).show();         		      	   
	      	   break;
          default:  
                 break;  
           }  
        }  
   };  	
}
