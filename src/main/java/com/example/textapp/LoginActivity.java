/*
 * Runs the login screen: it shows a welcome layout, then posts work to the main thread that checks
 * for an app update, swaps in the login form and wires its controls. A login click checks the
 * server address, the inputs and the network, then starts LoginThread, which hashes and
 * URL-encodes the password and calls loginServer over HTTP. On success, loginServer compares the
 * server's data version with the version row in ConfigInfo and, when they differ, blocks on
 * updateDatabaseTsak, which replaces the FormInfo, ElementInfo and OptionInfo tables. Results
 * return to the main thread through shandler, and the static dbr handle is shared by every
 * database step and reopened lazily after being closed.
 */
package com.example.textapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.ElementInfo;
import com.example.classes.FormInfo;
import com.example.classes.MyFunction;
import com.example.classes.OptionInfo;
import com.example.classes.ResponseCode;
import com.example.classes.UserInfo;
import com.example.database.DataBase;
import com.example.manage.UpdateManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class LoginActivity extends Activity {
	// Static and shared by all database steps; the update task and LoginThread close it and set it
	// to null, so each reader reopens it when null.
	private static SQLiteDatabase dbr;
	private DataBase db;
	private CheckBox cb_savepswd;
	private EditText et_user;
	private EditText et_pswd;
	private Button bt_login;
	private Button bt_regist;
	private SharedPreferences sp;
	// Error text written by loginServer on the worker thread and then copied into the failure
	// message by LoginThread.
	private String logininfo="";
	private String address="";
	private final String appId="YOUR_APP_ID";
	private String inputUserName="";
	private String inputPswd="";
	// Set to false by getLocalVersion when a version row already exists; the update task then
	// updates that row instead of inserting one.
	private boolean is_first_install = true;
	// Cleared in onCreate when no address is found, and set again by onActivityResult after the
	// settings screen supplies one; the login button refuses to log in while it is false.
	private boolean existAddress = true;
	private String version = "";
	// Set before the database update and cleared only when it completes, so LoginThread leaves dbr
	// alone while an update did not finish.
	private boolean updateDataBases = false;
	private List<FormInfo> FormInfoList = new ArrayList<FormInfo>();
	private List<ElementInfo> ElementInfoList = new ArrayList<ElementInfo>();
	private List<OptionInfo> OptionInfoList = new ArrayList<OptionInfo>();
	// Created on each login click; shandler cancels it or reuses it for the update message.
	private ProgressDialog mDialog;
	private AppData ad;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		ad = (AppData)getApplication();   
		db = new DataBase(this);
		dbr = db.getReadableDatabase();
		handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper, so it runs after onCreate returns and after the address
		// lookup at the end of onCreate.
		handler.post(new Runnable(){
			   public void run(){
				   UpdateManager manager = new UpdateManager(LoginActivity.this,ad.getAddress()+"/version.xml",ad);
					manager.checkUpdate();
					setContentView(R.layout.activity_login);
					intializeViews();
			   }
			   
			    private void intializeViews(){
					et_user = (EditText)findViewById(R.id.user);
					Drawable drawable1= getResources().getDrawable(R.drawable.user);
				    drawable1.setBounds(0, 0, 40, 55);
				    et_user.setCompoundDrawables(drawable1, null, null, null);
					et_pswd = (EditText)findViewById(R.id.pswd);
					Drawable drawable2= getResources().getDrawable(R.drawable.pswd);
				    drawable2.setBounds(0, 0, 40, 55);
				    et_pswd.setCompoundDrawables(drawable2, null, null, null);
					bt_login = (Button)findViewById(R.id.bt_login);
					bt_regist = (Button)findViewById(R.id.bt_regist);
					cb_savepswd = (CheckBox)findViewById(R.id.cb_savepswd);
					// Read here rather than in onCreate, so it already holds any address that
					// onCreate loaded from the database.
					address = ad.getAddress();      

					sp = getSharedPreferences("Application", Context.MODE_PRIVATE);
					String username = sp.getString("user", "");
					et_user.setText(username);
					// The saved value is the encoded digest, not the typed password; LoginThread
					// recognises it and sends it unchanged.
					et_pswd.setText(sp.getString("pswdHash", ""));
					cb_savepswd.setChecked(true);
					// afterTextChanged runs after onTextChanged, so when the trimmed name again
					// matches the saved user, the saved digest is put back after any clearing.
					et_user.addTextChangedListener(new TextWatcher(){

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							if (!s.equals(sp.getString("user", ""))){
								et_pswd.setText("");	
							}
							
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
							
							
						}

						@Override
						public void afterTextChanged(Editable s) {
							if (s.toString().trim().equals(sp.getString("user", ""))){
								et_pswd.setText(sp.getString("pswdHash", ""));	
							}
							
						}
						
					});
					findViewById(R.id.tv_setting).setOnTouchListener(new View.OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, SettingActivity.class);
							// Request code 100 is the one onActivityResult handles to pick up the
							// new login address.
							startActivityForResult(intent,100);
							return false;
						}
					});

					bt_regist.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, RegistActivity.class);
							startActivity(intent);
						}

					});
										
					bt_login.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View arg0) {
							// While a newer app version is flagged, a click only repeats the
							// update check and no login is attempted.
							if (ad.getHaveNewVersion()){
								   handler = new Handler(Looper.getMainLooper());
								   handler.post(new Runnable(){
								   public void run(){
								UpdateManager manager = new UpdateManager(LoginActivity.this,ad.getAddress()+"/version.xml",ad);
								manager.checkUpdate();
							   }});		
							}
							else{
								inputUserName=et_user.getText().toString().trim();
								inputPswd=et_pswd.getText().toString();
								if (!existAddress){
								   Toast.makeText(getApplicationContext(), "请先设置登录地址！", Toast.LENGTH_SHORT).show();
								}
								else{
									// The user name is trimmed but the password is not, so a
									// password of spaces counts as non-empty.
									if (("".equals(inputUserName)) || ("".equals(inputPswd))){
										Toast.makeText(getApplicationContext(), "用户名或密码不能为空！", Toast.LENGTH_SHORT).show();
									}
									else{
										ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
					                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
					                    if(networkInfo != null && networkInfo.isAvailable()){
					                        mDialog = new ProgressDialog(LoginActivity.this);
											mDialog.setTitle("登录");
											mDialog.setMessage("正在登录服务器，请稍候...");
											mDialog.show();
											// The network call runs off the main thread; its
											// outcome comes back as a shandler message that closes
											// the dialog.
											Thread loginThread = new Thread(new LoginThread(inputUserName,inputPswd));
											loginThread.start();
					                    }
					                    else 
											Toast.makeText(getApplicationContext(), "没有网络，请检查设置！", Toast.LENGTH_LONG).show();
									}
								}
								
							}
						}
						
					});
			    }
			});
		// Both empty and null mean no address is held in AppData; the stored values are then
		// tried, and address stays unset when the first one is missing.
		if ("".equals(ad.getAddress()) || ad.getAddress() == null){
			String[] addressFromDB = getAddressFromDB();
			if (addressFromDB[0] == null || "".equals(addressFromDB[0])){
				existAddress = false;
			}else{
				ad.setAddress(addressFromDB[0]);
				ad.setPictrueAddress(addressFromDB[1]);
			}
		}
	}
	
	// Returns the Address value at index 0 and the PicAddress value at index 1; an entry stays
	// null when its row is absent.
	private String[] getAddressFromDB(){
		String[] rst = new String[2];
		String sql = "select ConfigName,ConfigValue from ConfigInfo where id in ('0FE253B3-FD5C-4A1A-AC60-CEA46FE67270','B1A63452-671B-47F9-A250-4E103CE415E6')";
		if (dbr == null){
			dbr = db.getReadableDatabase();
		}
		Cursor c = dbr.rawQuery(sql, null);
		if (c.getCount() > 0){
			for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
				c.getString(0);
				c.getString(1);
				if ("Address".equals(c.getString(0)))
				  rst[0] = c.getString(1);
				else if ("PicAddress".equals(c.getString(0)))
					rst[1] = c.getString(1);
			}
		}
		c.close();
		return rst;
	}
	private boolean loginServer(String username,String password){
		boolean loginValidate=false;
		// Username and password arrive already URL-encoded from LoginThread and are placed
		// directly into the GET query.
		String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/Login?appId="+appId+"&loginId=" + username + "&passWord=" + password;

		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to five seconds; a timeout lands in the
			// SocketTimeoutException branch with its own message.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			//返回码200代表服务器正常响应客户端
			if(conn.getResponseCode()==200){  
				InputStream in=conn.getInputStream();                      //输入流
				UserInfo u = new UserInfo();
				ResponseCode rc = new ResponseCode();
				rc = MyFunction.Login(in);
				in.close();
				if (rc != null && rc.getSuccess()){
					// Saves the trimmed typed name together with the encoded digest, not the plain
					// password.
					if (cb_savepswd.isChecked())
						SavePassWord(inputUserName,password);
					u.setSuccess(rc.getSuccess());
					// The success code is pipe-separated: "abc|Tom|3" gives token abc, user name
					// Tom and data version 3.
					String[] info = rc.getCode().split("\\|");
					u.setCode(info[0].toString());
					u.setUserName(info[1].toString());
					version = info[2].toString();
					ad.setVersion(getLocalVersion());
					// Example: an empty local version, because no row exists, compared with the
					// server's "3" triggers the update and later an insert of the version row.
					if (!ad.getVersion().equals(info[2].toString())){ //如果服务器的数据库版本号和本地的不同，则更新数据库
						shandler.sendEmptyMessage(2);
						updateDataBases = true;
						// get() blocks this worker thread until doInBackground returns; the task's
						// result is not used here, and a failure is shown by onPostExecute.
						new updateDatabaseTsak(info[0].toString(),version).execute().get(); //更新完成后才进入下一界面

					}
					ad.setLoginUser(u);
					loginValidate=true;
				}
				else if (rc != null){
					u.setError(rc.getError());
					logininfo = rc.getError();
				}
			}
			else
				logininfo = "连接服务器失败！错误码：" + conn.getResponseCode();
		}
	    catch(SocketTimeoutException e){
			e.printStackTrace();
			// The timeout branch must come before the general Exception branch, or it would never
			// be reached.
			logininfo = "连接超时，请检查地址及网络或稍候重试！";
		}
		catch (Exception e) {
			e.printStackTrace();
			logininfo = "连接服务器异常！"+e.getMessage();
		}
		return loginValidate;
	}
	 // Downloads form metadata for the token and version and rewrites three local tables from it;
	 // any failure makes doInBackground return false.
	 public class updateDatabaseTsak extends AsyncTask<String, Integer, Boolean> {
		 String taskToken = "";
		 String taskVersion = "";
		 public updateDatabaseTsak(String token,String version){
			  taskToken = token;
			  taskVersion = version;
		 }
		 @Override
		 protected Boolean doInBackground(String... params) {
			 String sql = "";
			    boolean isSuccess = true;
			    // The token is URL-encoded only when it contains a plus sign; other tokens go into
			    // the query unchanged.
			    if (taskToken.indexOf("+")!=-1)
				  taskToken = URLEncoder.encode(taskToken);
				String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/GetFormMetadatas?token=" + taskToken + "&appId=" + appId +"&version=" + taskVersion;
				try {
					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					//返回码200代表服务器正常响应客户端
					if(conn.getResponseCode()==200){  
						InputStream in=conn.getInputStream();//输入流
						// Index 0 holds a Boolean success flag, and indexes 1 to 3 hold the form,
						// element and option lists, cast below without checks.
						Object[] rst = MyFunction.readXmlWhenUpdateDB(in);
						in.close();
						conn.disconnect();
						if (!(Boolean)rst[0]){  //将返回的元数据读取到内部对象，从内部对象提取各个表的数据
							isSuccess = false;
						}
						else{
							FormInfoList = (List<FormInfo>)rst[1];
							ElementInfoList = (List<ElementInfo>)rst[2];
							OptionInfoList = (List<OptionInfo>)rst[3];
							//提取到的各个表数据插入本地数据库
						    try{
						    	if (dbr == null){
						    		dbr = db.getReadableDatabase();
						    	}
								// Each table is emptied before its new rows are inserted, so rows
								// that are no longer sent by the server do not remain.
								sql="delete from FormInfo"; //首先删除旧数据
							    dbr.execSQL(sql);
								for(FormInfo f:FormInfoList){  //批量插入新数据
									sql="insert into FormInfo(Guid,FormId,Title,Ver,XmlNodeName,AppId) values(?,?,?,?,?,?)";
									dbr.execSQL(sql, new String[]{String.valueOf(f.getGuid()),
											String.valueOf(f.getFormId()),
											String.valueOf(f.getTitle()),
											String.valueOf(f.getVer()),
											String.valueOf(f.getXmlNodeName()),
											String.valueOf(f.getAppId())});		
								}
								FormInfoList.clear();
								sql="delete from ElementInfo";  //首先删除旧数据
								dbr.execSQL(sql);
								for (ElementInfo e:ElementInfoList){   //批量插入新数据
									sql ="insert into ElementInfo(Guid,ElementId,Title,XmlNodeName,Type,Description,Splitchar,FormGuid,OrderId) values(?,?,?,?,?,?,?,?,?)";
									dbr.execSQL(sql, new String[]{String.valueOf(e.getGuid()), String.valueOf(e.getElementId()), String.valueOf(e.getTitle()), String.valueOf(e.getXmlNodeName()),
											String.valueOf(e.getType()), String.valueOf(e.getDescription()), String.valueOf(e.getSplitchar()), String.valueOf(e.getFormGuid()), String.valueOf(e.getOrderId())});
								}
								ElementInfoList.clear();
								sql = "delete from OptionInfo";  //首先删除旧数据
								dbr.execSQL(sql);
								for (OptionInfo o:OptionInfoList){   //批量插入新数据
									sql ="insert into OptionInfo(Guid,OptionName,OrderId,ElementGuid,ForeignKey) values(?,?,?,?,?)";
									dbr.execSQL(sql, new String[]{String.valueOf(o.getGuid()), String.valueOf(o.getName()), String.valueOf(o.getOederId()), String.valueOf(o.getElementGuid()), String.valueOf(o.getForeignKey())});
								}
								OptionInfoList.clear();
								String[] versionArgs = new String[]{String.valueOf(version)};
							    // Relies on getLocalVersion having run first, in loginServer, to
							    // decide between inserting and updating the version row.
							    if (is_first_install){    					
									sql = "insert into ConfigInfo(id,ConfigName,ConfigValue) values('"
										+ "2a708796-4bda-4ad3-8b33-ba31fc64b729" + "','"
										+ "Version" + "',?)";
							    }	
							    else{
							    	sql = "update ConfigInfo set ConfigValue=? where id='2a708796-4bda-4ad3-8b33-ba31fc64b729'";
							    }
							    dbr.execSQL(sql, versionArgs);
								// Closing here means later readers must reopen dbr; clearing
								// updateDataBases tells LoginThread the handle is already closed.
								dbr.close();
								dbr = null;
								updateDataBases = false;
							}
							catch(Exception e){
								e.printStackTrace();
								isSuccess = false;
							}
						}
					}
						else
							isSuccess = false;
					}catch(Exception e){
						e.printStackTrace();
						isSuccess = false;
					}
					return  isSuccess;
				}
			 
		     /**
		      * Runs on the main thread after doInBackground; only on success does AppData take the
		      * new version.
		      */
		     protected void onPostExecute(Boolean result) {
		    	 if (result)
		    		 ad.setVersion(version);
		    	 else{
		    		 Toast.makeText(getApplicationContext(), "更新数据库失败！", Toast.LENGTH_SHORT).show();
		    	 }
		     }

		 }
		 
		// Returns an empty string when no version row exists, leaving is_first_install true.
		private String getLocalVersion(){
			String ver = "";
			String sql = "select ConfigValue from ConfigInfo where id=?";
			if (dbr == null){
				dbr = db.getReadableDatabase();
			}
			Cursor c = dbr.rawQuery(sql, new String[]{"2a708796-4bda-4ad3-8b33-ba31fc64b729"});
			if (c.getCount() > 0){
				if (c.moveToFirst())
				  ver = c.getString(0).toString();
				is_first_install = false;
			}
			c.close();

			return ver;
		}
	// Removing any "pswd" entry leaves the digest under "pswdHash" as the only stored password
	// value.
	private void SavePassWord(String user,String pswd){
    	SharedPreferences.Editor edit = sp.edit();
		edit.putString("user", user);
		edit.putString("pswdHash", pswd); //只保存密码的摘要
		edit.remove("pswd");
		edit.commit();
    }
    
    // Bound to the main looper, so the toasts, the dialog and the activity start below run on the
    // UI thread even when messages are sent from LoginThread.
    Handler shandler=new Handler(Looper.getMainLooper()){
	   	@Override  
	   	public void handleMessage(Message msg) {  
	   		switch(msg.what){  
		  //登录成功
		   	   case 0:   
		   		    // Code 0 means success; ManageActivity is started without finishing this
		   		    // screen.
		   		    mDialog.cancel();
		   		    Toast.makeText(getApplicationContext(), "登录成功！", Toast.LENGTH_SHORT).show();   
				    Intent intent = new Intent();
					intent.setClass(LoginActivity.this, ManageActivity.class);
					startActivity(intent);
			  break;
		  //登录失败
		   	   case 1:
		   		     mDialog.cancel();
		   		     String info = msg.getData().getString("logininfo");
		   		     Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();  
			  break;
		  //更新数据库
		   	   case 2:
			      // Code 2 arrives while the login dialog is still open, so that dialog is
			      // retitled and reused for the update.
			      if (mDialog!=null){
			   		 Toast.makeText(getApplicationContext(), "正在更新数据库…", Toast.LENGTH_SHORT).show();   
	   				 mDialog.setTitle("更新数据库");
	   				 mDialog.setMessage("登录成功，正在更新数据库，请稍候...");
	   				 mDialog.show();
			      }
			  break;
	   	  }   
	    }
	   	         
	};
	
	// Worker that encodes the credentials, calls loginServer and reports the outcome to shandler
	// as code 0 or code 1.
	class LoginThread implements Runnable {
		String userName = "";
		String passWord = "";
		public LoginThread(String name,String pswd){
			userName = name;
			passWord = pswd;
		}
		@Override
		public void run() {
			String encodeuser = "";
			String encode_encodepswd = "";
			try {
				encodeuser=java.net.URLEncoder.encode(userName);
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// The salted password is hashed with MD5, giving 16 bytes, which Base64 turns into
				// 24 characters plus a line break from the DEFAULT flag.
				String encodepswd=Base64.encodeToString(md5.digest(("YOUR_PASSWORD_SALT"+passWord).getBytes()), Base64.DEFAULT);
			    // Strips the line break added by Base64.DEFAULT; URL encoding then escapes
			    // characters such as '=', '+' and '/'.
			    if (encodepswd.endsWith("\n"))
			        encodepswd = encodepswd.substring(0, encodepswd.length()-1);
				encode_encodepswd=java.net.URLEncoder.encode(encodepswd);
				// A password field equal to the saved digest is already encoded, so it is sent as
				// it is instead of being hashed again.
				if (passWord.equals(sp.getString("pswdHash", "")))
					encode_encodepswd = passWord; //保存的密码已是摘要
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// If MD5 were unavailable, the password sent would still be the empty string it was
			// initialised to.
			boolean loginValidate = loginServer(encodeuser,encode_encodepswd);
			Message msg   =   shandler.obtainMessage();  
			if(loginValidate){
				// After a completed update or no update, the shared handle is closed, or already
				// null; after a failed update it is left open.
				if (!updateDataBases){
	    			if (dbr!=null){
	    				dbr.close();
	    				dbr = null;
	    			}
				}
		        msg.what  =   0;  
		        shandler.sendMessage(msg);  
			}
			else{
				Bundle bundle  =   new   Bundle();  
				msg.what  =   1;   
				bundle.putString("logininfo", logininfo);  
				msg.setData(bundle);  
	            shandler.sendMessage(msg);
			}
		}

	}
	   @Override
       protected void  onActivityResult(int  requestCode,int  resultCode, Intent  data){
	       //处理返回的数据 
		   super.onActivityResult(requestCode, resultCode, data);  
           switch(requestCode){   
           case 100:
        	   if (resultCode == RESULT_OK){
	        	   Bundle bundle = data.getExtras();
	        	   String loginAddress = bundle.getString("loginAddress");
	        	   String pictrueAddress = bundle.getString("pictrueAddress");
	        	   // An empty address from the settings screen changes nothing; a non-empty one
	        	   // updates AppData, this screen's address and existAddress.
	        	   if (loginAddress.length() > 0){
	        		   ad.setAddress(loginAddress);
	        		   ad.setPictrueAddress(pictrueAddress);
	        		   address = loginAddress;
	        		   existAddress = true;
	        	   }
        	   }
           }
    }
	    //点击返回键提示退出
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	            new AlertDialog.Builder(this).setTitle("提示").
	            setMessage("确定退出吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
					    // Confirming kills the whole process rather than only finishing this
					    // activity.
					    android.os.Process.killProcess(android.os.Process.myPid());
	                }
	            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            }).show();
	            // Returning true consumes the back key, so the activity is not closed unless the
	            // exit is confirmed.
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }

}
