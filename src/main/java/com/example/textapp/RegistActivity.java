/*
 * Registers a new account. The submit button checks the form on the main thread, then a
 * RegistThread hashes the password, sends the registration as a GET request and parses the reply
 * with MyFunction.Login. The thread posts one message to handler, which shows the outcome and
 * closes the page on success.
 */
package com.example.textapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.MyFunction;
import com.example.classes.ResponseCode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 注册新用户
 */
@SuppressLint("HandlerLeak")
public class RegistActivity extends Activity {
	private final String appId = "YOUR_APP_ID";
	private EditText et_loginid;
	private EditText et_username;
	private EditText et_pswd;
	private EditText et_confirm;
	private AppData ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		ad = (AppData) getApplication();
		et_loginid = (EditText) findViewById(R.id.et_registloginid);
		et_username = (EditText) findViewById(R.id.et_registusername);
		et_pswd = (EditText) findViewById(R.id.et_registpswd);
		et_confirm = (EditText) findViewById(R.id.et_registconfirm);
		findViewById(R.id.bt_registsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginId = et_loginid.getText().toString().trim();
				String userName = et_username.getText().toString().trim();
				String pswd = et_pswd.getText().toString();
				// The login id and name are trimmed before the empty check, but the password is
				// checked, compared and sent untrimmed.
				if ("".equals(loginId) || "".equals(userName) || "".equals(pswd)) {
					Toast.makeText(getApplicationContext(), "登录名、姓名和密码不能为空！", Toast.LENGTH_SHORT).show();
				} else if (!pswd.equals(et_confirm.getText().toString())) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
				} else {
					new Thread(new RegistThread(loginId, userName, pswd)).start();
				}
			}
		});
	}

	/**
	 * Bound to the main looper, so the toast and finish run on the UI thread even though the
	 * message is sent from a worker thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 注册成功
			case 0:
				Toast.makeText(getApplicationContext(), "注册成功！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			// 注册失败
			case 1:
				Toast.makeText(getApplicationContext(), msg.getData().getString("result"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	class RegistThread implements Runnable {
		String loginId, userName, passWord;

		public RegistThread(String loginId, String userName, String passWord) {
			this.loginId = loginId;
			this.userName = userName;
			this.passWord = passWord;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			// Starts as failure; only a reply that parses and reports success changes it to 0.
			msg.what = 1;
			String result;
			try {
				// 密码与登录时相同的方式加密
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// MD5 over a fixed prefix plus the password, using bytes in the platform default
				// charset, then encoded as Base64.
				String encodepswd = Base64.encodeToString(md5.digest(("YOUR_PASSWORD_SALT" + passWord).getBytes()), Base64.DEFAULT);
				// Base64.DEFAULT ends its output with a newline. A 16-byte digest gives 24
				// characters plus that newline, and the newline is cut off here.
				if (encodepswd.endsWith("\n"))
					encodepswd = encodepswd.substring(0, encodepswd.length() - 1);
				// Each value is URL-encoded because the Base64 text can contain +, / and =, which
				// have their own meaning in a query string.
				String urlStr = ad.getAddress() + "/Service/MobileDeviceWebSvr.asmx/Register?appId=" + appId + "&loginId="
						+ URLEncoder.encode(loginId, "UTF-8") + "&userName=" + URLEncoder.encode(userName, "UTF-8")
						+ "&passWord=" + URLEncoder.encode(encodepswd, "UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
				// Only connecting is limited to 5 seconds; no read timeout is set here.
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == 200) {
					InputStream in = conn.getInputStream();
					ResponseCode rc = MyFunction.Login(in);
					in.close();
					if (rc != null && rc.getSuccess())
						msg.what = 0;
					// On success this text goes unused, because case 0 shows its own toast.
					result = rc == null ? "注册失败！" : rc.getError();
				} else
					result = "连接服务器失败！错误码：" + conn.getResponseCode();
			} catch (Exception e) {
				// Any exception, including a malformed address, becomes a failure message that
				// carries the exception's text.
				e.printStackTrace();
				result = "连接服务器异常！" + e.getMessage();
			}
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
