/*
 * Checks the server's version.xml on a worker thread and, when its version is higher than the
 * installed versionCode, posts to a main-looper Handler that marks AppData and asks the user
 * whether to update. Accepting starts a second worker thread that downloads the package into the
 * app's external files directory, then posts back either to launch the system installer or to show
 * a failure toast. mHashMap carries the parsed element texts from the check thread to the dialog
 * and the download thread, so a download only has a name and url once checkUpdate has parsed the
 * reply. Handler codes: 1 new version, 2 download finished with the File in obj, 3 download
 * failed.
 */
package com.example.manage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.classes.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 检查更新：读取服务器的version.xml（<update><version>版本号</version><name>文件名</name><url>安装包地址</url></update>），
 * 版本号大于本程序的versionCode时提示用户，下载安装包并交给系统安装
 */
@SuppressLint("HandlerLeak")
public class UpdateManager {
	private Context mContext;
	private String versionXmlUrl;
	private AppData ad;
	/**
	 * Element name to text for each child of the root (version, name, url); a repeated element
	 * keeps only its last value.
	 */
	private HashMap<String, String> mHashMap = new HashMap<String, String>();

	public UpdateManager(Context context, String versionXmlUrl, AppData ad) {
		this.mContext = context;
		this.versionXmlUrl = versionXmlUrl;
		this.ad = ad;
	}

	/**
	 * Bound to the main looper so the dialog, toasts and startActivity run on the UI thread even
	 * though every message is sent from a worker thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 发现新版本
			case 1:
				ad.setHaveNewVersion(true);
				showNoticeDialog();
				break;
			// 下载完成
			case 2:
				installApk((File) msg.obj);
				break;
			// 下载失败
			case 3:
				Toast.makeText(mContext, "下载新版本失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Returns at once; nothing is posted when the server version is not higher or when any step of
	 * the check fails.
	 */
	public void checkUpdate() {
		new Thread(new CheckVersionThread()).start();
	}

	/** 服务器版本号是否大于本程序的版本号 */
	public static boolean isNewer(String serverVersion, int versionCode) {
		return Integer.parseInt(serverVersion.trim()) > versionCode;
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle("软件更新")
				.setMessage("检测到新版本" + mHashMap.get("name") + "，立即更新吗？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Toast.makeText(mContext, "正在下载新版本…", Toast.LENGTH_SHORT).show();
						// The download only starts after the user confirms, on its own thread
						// because it does network and file I/O.
						new Thread(new DownloadApkThread()).start();
					}
				}).setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void installApk(File apkfile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// Needed so startActivity also works when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	class CheckVersionThread implements Runnable {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(versionXmlUrl).openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// Any status other than 200 ends the check silently, with no prompt.
				if (conn.getResponseCode() != 200)
					return;
				InputStream in = conn.getInputStream();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(in, "UTF-8");
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					String name = parser.getName();
					// Every start tag except the root stores its text; nextText moves the parser
					// to the matching end tag, so the loop resumes after it.
					if (type == XmlPullParser.START_TAG && !"update".equals(name))
						mHashMap.put(name, parser.nextText());
				}
				in.close();
				// The installed versionCode is the number the server's version element is compared
				// against.
				PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				if (isNewer(mHashMap.get("version"), info.versionCode))
					mHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				// 服务器不可达或应答有误时不提示
				e.printStackTrace();
			}
		}
	}

	class DownloadApkThread implements Runnable {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mHashMap.get("url")).openConnection();
				conn.setConnectTimeout(5 * 1000);
				InputStream in = conn.getInputStream();
				// The saved file is named after the name element plus ".apk" and lives in the
				// app-specific external files directory.
				File apkfile = new File(mContext.getExternalFilesDir(null), mHashMap.get("name") + ".apk");
				FileOutputStream out = new FileOutputStream(apkfile);
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read reports end of stream.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.close();
				in.close();
				// The File travels in msg.obj to case 2, which hands it to installApk.
				mHandler.obtainMessage(2, apkfile).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a missing url, reaches case 3 and shows the failure
				// toast.
				mHandler.sendEmptyMessage(3);
			}
		}
	}
}
