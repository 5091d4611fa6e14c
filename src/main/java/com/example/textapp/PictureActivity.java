/*
 * Lists the photos stored for witnessed samples in a grid, takes new photos with the camera and
 * uploads them to a picture server. onCreate reads the launching extras and starts a worker thread
 * that prunes and loads the ImageInfo rows; the Handler then builds the grid adapter on the UI
 * thread. picList holds the grid cells and imglist the matching AttachmentInfo records at the same
 * positions, so adds, removals and selection changes touch both lists. Each upload runs in a
 * savePictrueTask whose onPostExecute writes the IsSend state to SQLite, starts a status update
 * and, once a batch is done, offers the next witness step through saveDataThread or
 * BatchWitnessThread. Those threads report back to the Handler by message code.
 */
package com.example.textapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.classes.AttachmentInfo;
import com.example.classes.MyFunction;
import com.example.classes.ResponseCode;
import com.example.classes.WitnessSample;
import com.example.database.DataBase;
import com.example.gps.GPSInformation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//拍照页面
public class PictureActivity extends Activity {
    private ImageButton back;
    private ImageButton imgbt_takePicture;
    private ImageButton imgbt_refresh;
    private Button btsend;
    private Button btdelete;
    private Button btselectAll;
    private GridView gvImage;
    private ProgressDialog mDialog;
    private SimpleAdapter simpleAdapter;
    /**
     * One map per grid cell, with keys image (a 150x150 thumbnail Bitmap, or null when decoding
     * failed), isCheck, uniqueName and state. The SimpleAdapter reads this same list, so any
     * change must be followed by notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> picList = new ArrayList<HashMap<String, Object>>();
    /**
     * AttachmentInfo for each grid cell, kept at the same position as its map in picList; upload,
     * delete and selection look records up by that shared position.
     */
    private List<AttachmentInfo> imglist = new ArrayList<AttachmentInfo>();
    /**
     * Value the select-all button applies on its next press; it flips after every press, so the
     * first press checks every cell and the second unchecks them.
     */
    private boolean selectAll = true;
    /**
     * Request code passed to startActivityForResult when launching the camera and matched again in
     * onActivityResult.
     */
    private static final int RESULT_CAPTURE_IMAGE = 0x43;
    /**
     * Counts photos accepted in this session; it is incremented only after the GPS check passes,
     * so the first accepted photo gets 1, used as both its Index and its Sequence.
     */
    private int index;
    /**
     * Full path of the photo being processed, rebuilt in onActivityResult from the external
     * storage root, the Material folder and PicName.
     */
    private String picturePath = "";
    private Context context;
    private DataBase db;
    /**
     * Opened with getReadableDatabase, yet used for both queries and execSQL writes; the return
     * paths close it and set it to null, and getPictureInfoFormDB reopens it when it is null.
     */
    private SQLiteDatabase dbr;
    /**
     * Launching extras, kept so the return to WitnessTabActivity can pass them on and ResponseBcak
     * can copy projectId and projectName.
     */
    private Bundle bd;
    private AppData ad;
    /**
     * Also picks the query in getPictureInfoFormDB, hides the camera button, and decides which
     * dialog follows a successful upload.
     */
    private boolean fromTakePictrue = true;// true:从拍照按钮进入此页面(返回时回到见证列表页面，否则返回至上一页面)
    /**
     * Filled in onPostExecute without duplicates and joined with a vertical bar before it is
     * handed to BatchWitnessThread.
     */
    private List<String> sampleIdList = new ArrayList<String>();// 查询批量见证所需样品标识集合
    /**
     * Login code read once in onCreate; sent as the Token form field of each upload and to
     * BatchWitness.
     */
    private String token = "";
    private WitnessSample witnessSample = new WitnessSample();// 拍照时，由上一页面获取、传过来的样品信息
    /**
     * File name the camera is told to write into the Material folder; set before each camera
     * launch and reset to null once onActivityResult has added the photo.
     */
    private String PicName = "";

    /**
     * Horizontal progress dialog for a send-button batch; its progress is the share of finished
     * tasks, currentSendItem out of sendItemCount.
     */
    private ProgressDialog globalDlg = null;
    /**
     * sendItemCount is the number of checked cells when sending was chosen; currentSendItem counts
     * the batch tasks that have finished, whether they succeeded or failed.
     */
    private int sendItemCount;
    private int currentSendItem;
    /**
     * Set to false when an upload starts and back to true when the single task, or the last task
     * of a batch, completes.
     */
    private boolean canBack = true;// 发送图片期间不允许用户返回上一页面
    /**
     * True means onPostExecute counts results against sendItemCount and drives globalDlg; false
     * means a single task drives its own dialog.
     */
    private boolean buttonSendImage = false;// 是否点击发送按钮发送选中的图片

    /**
     * Wires the views, copies the extras into witnessSample and loads the stored photos off the UI
     * thread. The grid gets its adapter only when the load thread posts message 0 or a photo is
     * added, so simpleAdapter is null until one of those happens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_camear_history);
        Log.i("PictureActivity", "PictureActivity->onCreate");

        // Obtains the GPSInformation instance with the application context before any photo is
        // taken; the same instance is queried later through hasGPSData and getData.
        GPSInformation.instance(getApplicationContext());

        context = this;
        db = new DataBase(context);
        dbr = db.getReadableDatabase();
        index = 0;

        back = (ImageButton) this.findViewById(R.id.img_pictrueback);
        imgbt_takePicture = (ImageButton) this.findViewById(R.id.btnCamera);
        imgbt_refresh = (ImageButton) this.findViewById(R.id.btnRefresh);
        gvImage = (GridView) this.findViewById(R.id.grid_view);
        btsend = (Button) this.findViewById(R.id.btsend);
        btdelete = (Button) this.findViewById(R.id.btdelete);
        btselectAll = (Button) this.findViewById(R.id.btseleteAll);
        // One ProgressDialog reused for loading and refresh; the witness paths replace it with a
        // new dialog.
        mDialog = new ProgressDialog(this);

        // 获取上一页面传过来的值
        Intent in = getIntent();
        // getExtras is used without a null check, so this page must be started with extras;
        // IsOnlySend true means the history entry, and false or absent means the camera entry.
        bd = in.getExtras();
        fromTakePictrue = !bd.getBoolean("IsOnlySend", false);// 默认是从拍照按钮过来的

        witnessSample.setGuid(bd.getString("MaterialID", ""));
        witnessSample.setName(bd.getString("uniqueName", ""));
        witnessSample.setMaterialType(bd.getString("sampleType", ""));
        witnessSample.setProjectId(bd.getString("projectId", ""));
        witnessSample.setSampleData(bd.getString("sampleData", ""));
        // witnessType falls back to 1 when the extra is missing.
        witnessSample.setWitnessType(bd.getInt("witnessType", 1));
        witnessSample.setWork(bd.getString("workName", ""));

        ad = (AppData) this.getApplication();
        token = ad.getLoginUser().getCode();
        // Only the camera entry can take new photos, so the history entry hides the camera button.
        if (!fromTakePictrue)
            imgbt_takePicture.setVisibility(View.GONE);

        mDialog.setTitle("加载图片");
        mDialog.setMessage("正在加载本地图片，请稍候...");
        // The dialog is shown before the thread starts; getPictureInfoFormDB ends by posting
        // message 0, and the Handler cancels the dialog there.
        mDialog.show();
        Thread getData = new Thread(new visitDataBases());
        getData.start();

        // Every button gets its own MyListener instance, and all of them dispatch on the clicked
        // view's id.
        back.setOnClickListener(new MyListener());
        imgbt_takePicture.setOnClickListener(new MyListener());
        imgbt_refresh.setOnClickListener(new MyListener());
        btsend.setOnClickListener(new MyListener());
        btdelete.setOnClickListener(new MyListener());
        btselectAll.setOnClickListener(new MyListener());

        gvImage.setOnItemClickListener(gvItemClick);
    }

    // 从数据库获取图片信息
    private void getPictureInfoFormDB() {
        // 在加载图片前，先检测图片是否存在
        String getPathSql = "select Guid,MaterialGuiD,ImagePath from ImageInfo";
        // Runs on the thread started by onCreate or the refresh button. It first prunes both
        // tables, then reloads picList and imglist. dbr is reopened here when a return path has
        // closed it.
        if (dbr == null) {
            dbr = db.getReadableDatabase();
        }
        // Columns by position: 0 is Guid, 1 is MaterialGuiD and 2 is ImagePath.
        Cursor c_path = dbr.rawQuery(getPathSql, null);
        List<String> delete = new ArrayList<String>();// 数据库中需要删除的图片信息Guid
        List<String> notDelete = new ArrayList<String>();// 未删除图片相对应的样品标识
        String deleteStr = "";
        String notDeleteStr = "";
        if (c_path.getCount() > 0) {
            c_path.moveToFirst();
            while (!c_path.isAfterLast()) {
                File f = new File(c_path.getString(2));
                // Example: sample S has two rows, one file present and one missing; S goes to
                // notDelete once, and the missing row's Guid goes to delete.
                if (f.exists()) {// 文件存在
                    if (!notDelete.contains(c_path.getString(1))) {
                        notDelete.add(c_path.getString(1));
                    }
                } else {// 文件不存在，则在数据库删除此图片信息Guid
                    if (!delete.contains(c_path.getString(0))) {
                        delete.add(c_path.getString(0));
                    }
                }// end if (f.exists())
                c_path.moveToNext();
            }// end while

            // 若delete数组中元素大于0，则批量删除Sqlite中ImageInfo中的Guid
            if (delete.size() > 0) {
                // Builds a quoted list with a leading comma that substring(1) then cuts; ids a and
                // b give ",'a','b'" and then "'a','b'".
                for (String s : delete) {
                    deleteStr += ",'" + s + "'";
                }
                deleteStr = deleteStr.substring(1, deleteStr.length());
                String deleteSql = "delete from ImageInfo where Guid in (" + deleteStr + ")";
                dbr.execSQL(deleteSql);
            }

            // 删除WitnessSample表内没有对应图片的样品信息
            if (notDelete.size() > 0) {
                for (String s : notDelete) {
                    notDeleteStr += ",'" + s + "'";
                }
                notDeleteStr = notDeleteStr.substring(1, notDeleteStr.length());
            }
            // Keeps only the WitnessSample rows whose Guid still owns at least one photo file on
            // disk; it runs whenever ImageInfo had any rows.
            String Sql = "delete from WitnessSample where Guid not in (" + notDeleteStr + ")";
            dbr.execSQL(Sql);
        }// end if (c_path.getCount()>0)
        c_path.close();

        // Both lists are cleared together so that positions stay aligned for the reload below.
        picList.clear();
        imglist.clear();
        String sql = "";
        String[] args;
        // History entry: all photos taken by the logged-in user, unsent first because IsSend 0
        // sorts before 1, then by sample and Sequence. Camera entry: only the unsent photos of the
        // current sample.
        if (!fromTakePictrue) {// 从照片历史记录页面进入
            sql = "select * from ImageInfo where TakePerson=? order by IsSend,MaterialGuiD,Sequence";
            args = new String[] { String.valueOf(ad.getLoginUser().getUserName()) };
        } else {
            sql = "select * from ImageInfo where MaterialGuiD=? and IsSend = 0";
            args = new String[] { String.valueOf(witnessSample.getGuid()) };
        }
        Cursor c = dbr.rawQuery(sql, args);

        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String path = c.getString(c.getColumnIndex("ImagePath"));
                Bitmap btmp = null;

                try {
                    // On OutOfMemoryError btmp stays null and the cell is still added without an
                    // image; the toast is posted through runOnUiThread because this code runs on a
                    // worker thread.
                    btmp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), 150, 150);
                } catch (java.lang.OutOfMemoryError e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "图片太大或者内存不足，程序无法继续运行，请重启程序！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                int int_state = c.getInt(c.getColumnIndex("IsSend"));
                String str_state = "";
                if (int_state == 0)
                    str_state = "未发送";
                else
                    str_state = "已发送";
                // Unsent photos start checked and sent ones unchecked, so pressing send right
                // after loading targets the unsent photos.
                boolean isCheck = int_state == 0;
                String work = c.getString(c.getColumnIndex("Work"));

                HashMap<String, Object> picitem = new HashMap<String, Object>();
                picitem.put("image", btmp);
                picitem.put("isCheck", isCheck);
                picitem.put("uniqueName", work);
                picitem.put("state", str_state);
                picList.add(picitem);

                AttachmentInfo ainfo = new AttachmentInfo();
                ainfo.setId(c.getString(c.getColumnIndex("Guid")));
                ainfo.setSampleGuid(c.getString(c.getColumnIndex("MaterialGuiD")));
                ainfo.setSampleWorkPart(work);
                ainfo.setIndex(c.getInt(c.getColumnIndex("Sequence")));
                ainfo.setFileName(path);
                ainfo.setPhotoDate(c.getString(c.getColumnIndex("TakeTime")));
                // Latitude and Longitude are read as text and parsed, so a row with a non-numeric
                // value throws here and stops the loop.
                ainfo.setLatitude(Double.parseDouble(c.getString(c.getColumnIndex("Latitude"))));
                ainfo.setLongitude(Double.parseDouble(c.getString(c.getColumnIndex("Longitude"))));
                // Every reloaded record gets GType 2; the table columns used here do not include a
                // provider.
                ainfo.setGType(2);
                // Saved true makes SaveImageInfo update this row instead of inserting a new one.
                ainfo.setSaved(true);// 设置为保存到本地数据库
                imglist.add(ainfo);

                c.moveToNext();
            }// end while
        }// end if (c.getCount()>0)
        c.close();

        // Hands control back to the UI thread; Handler case 0 cancels mDialog and binds picList to
        // a new adapter.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessage(msg);
    }// end private void getPictureInfoFormDB()

    // 发送图片
    private void sendImage() {
        // Both guards return before any dialog, so an empty grid or an empty selection sends
        // nothing.
        if (picList == null || picList.size() == 0) {
            Toast.makeText(getApplicationContext(), "没有图片！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Counts the checked cells up front so onPostExecute knows which finished task is the last
        // of the batch.
        sendItemCount = 0;
        for (int i = 0; i < picList.size(); i++) {
            if ((Boolean) picList.get(i).get("isCheck")) {
                sendItemCount++;
            }
        }
        if (sendItemCount == 0) {
            Toast.makeText(getApplicationContext(), "请至少选中一张图片！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is sent until the user confirms; the batch dialog and counters are set up in the
        // positive button.
        new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("确定要发送选中的图片吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                globalDlg = new android.app.ProgressDialog(PictureActivity.this);
                globalDlg.setMessage("正在发送...");
                globalDlg.setIndeterminate(false);
                globalDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                globalDlg.setProgress(0);
                globalDlg.setCanceledOnTouchOutside(false);
                globalDlg.show();

                // Counters are reset per batch, and back is blocked until onPostExecute sees
                // currentSendItem reach sendItemCount.
                currentSendItem = 0;
                canBack = false;
                buttonSendImage = true;
                // One task per checked cell, each given the cell's position so its onPostExecute
                // updates the right entries in both lists; sendType true stops the tasks from
                // opening their own dialogs.
                for (int i = 0; i < picList.size(); i++) {

                    if ((Boolean) picList.get(i).get("isCheck")) {
                        savePictrueTask spt = new savePictrueTask(imglist.get(i), i, true);
                        spt.execute();
                    }

                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }// end private void sendImage()

    // 删除图片
    private void deleteImage() {
        if (picList == null || picList.size() == 0) {
            Toast.makeText(getApplicationContext(), "没有图片！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Gathers the positions of the checked cells; isNoCheckedItem becomes false at the first
        // one.
        boolean isNoCheckedItem = true;// 是否选中任何项目
        ArrayList<Integer> deleteIndex = new ArrayList<Integer>();
        for (int i = 0; i < picList.size(); i++) {
            if ((Boolean) picList.get(i).get("isCheck")) {
                if (isNoCheckedItem)
                    isNoCheckedItem = false;
                deleteIndex.add(i);
            }
        }
        
        
        if (isNoCheckedItem) {
            Toast.makeText(getApplicationContext(), "请至少选中一张图片！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The confirm dialog removes cells only on the positive button; the list of positions is
        // taken before the dialog opens.
        new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("确定要删除选中的图片吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Walks from the end so that removing position i does not shift positions not yet
                // visited; with cells 1 and 3 checked out of four, 3 goes first, then 1, leaving
                // the former 0 and 2.
                for (int i = picList.size() - 1; i >= 0; i--) {
                    if (deleteIndex.contains(i)) {
                        
                        // Thumbnails are recycled before their map is dropped, since the grid will
                        // no longer show them.
                        if (picList.get(i).get("image") != null) {
                            if (!((Bitmap)picList.get(i).get("image")).isRecycled()) {
                                ((Bitmap)picList.get(i).get("image")).recycle();
                            }
                        }
                        picList.remove(i);
                        // Only the file is deleted here; its ImageInfo row stays until the next
                        // getPictureInfoFormDB, which drops rows whose file no longer exists.
                        File f = new File(imglist.get(i).getFileName());
                        if (f.exists() && f.isFile()) {
                            f.delete();
                        }
                        imglist.remove(i);
                    }
                }
                // Asks the VM for a collection after recycling bitmaps, then refreshes the grid
                // with the shortened list.
                System.gc();
                simpleAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), "删除完成！", Toast.LENGTH_SHORT).show();
            }

        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();

    }// end private void deleteImage()

    /**
     * 获取网络状态 0:无网络 1:WIFI 2:GPRS
     */
    public int getNetworkState() {
        // Returns 1 for wifi and 2 for mobile, compared on the lowercased type name, and 0 for no
        // active or unavailable network or any other type; the send button and onActivityResult
        // switch on this value.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            if ("wifi".equals(networkInfo.getTypeName().toLowerCase())) {
                return 1;
            } else if ("mobile".equals(networkInfo.getTypeName().toLowerCase())) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }// end public int getNetworkState()

    // 图片按比例大小压缩方法（根据路径获取图片并压缩）
    private Bitmap compressImageFromFile(String srcPath) {
        // Decodes a downsampled bitmap. The first decode, with inJustDecodeBounds, fills outWidth
        // and outHeight without loading pixels.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;// 只读边,不读内容
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回的bitmap为null
        bitmap = BitmapFactory.decodeFile(srcPath);
        newOpts.inJustDecodeBounds = false;
        // The sizes come from the bounds-only decode, which is still stored in newOpts.
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 960f;// 目标高度
        float ww = 540f;// 目标宽度
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        // The factor uses the longer side. For 3264x2448 landscape it is 3264/540, about 6.04, so
        // 6; for 2448x3264 portrait it is 3264/960, about 3.4, so 3. Square images and images
        // inside the limits keep 1.
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 2;
        newOpts.inSampleSize = be;// 设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565; // 会降低的图片的清晰度
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;
        return BitmapFactory.decodeFile(srcPath, newOpts);
    }// end private Bitmap compressImageFromFile(String srcPath)

    // 拍照返回照片路径
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the camera result. It checks GPS, rewrites the photo file smaller, appends a
        // cell and an AttachmentInfo, rebinds the grid, and then uploads, asks, or stores the
        // photo locally depending on the network.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_CAPTURE_IMAGE) {

                // 如果GPS数据为空，则不能拍照
                if (GPSInformation.instance(getApplicationContext()).hasGPSData()) {
                    double latitude = GPSInformation.instance(getApplicationContext()).getData().getLatitude();
                    double longitude = GPSInformation.instance(getApplicationContext()).getData().getLongitude();
                    int gType = GPSInformation.instance(getApplicationContext()).getData().getProvider();

                    // Coordinates within 0.001 of zero count as no fix; a latitude of 0.0005 is
                    // rejected. The file the camera wrote stays on disk, but no cell or row is
                    // created.
                    if (Math.abs(latitude) < 0.001 || Math.abs(longitude) < 0.001) {
                        Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Incremented only after the location checks pass, so rejected photos use no
                    // index.
                    index++;
                    // PicName is normally set when the camera was launched; a new name is built
                    // here only when it is null.
                    if (PicName == null)
                        PicName = "M_" + MyFunction.getPictrueFileName();
                    // Rebuilt with getPath, while MyListener built the camera target with
                    // getAbsolutePath; the folder and PicName are the same.
                    picturePath = Environment.getExternalStorageDirectory().getPath() + "/Material/" + PicName;

                    Bitmap btmp = null;
                    try {
                        FileOutputStream out = null;
                        // Returns the downsampled bitmap; null means the file could not be
                        // decoded, and the photo is dropped with a toast.
                        btmp = compressImageFromFile(picturePath);
                        if (btmp == null) {
                            Toast.makeText(getApplicationContext(), "读取照片失败，已放弃处理！", Toast.LENGTH_LONG).show();
                            return;
                        }

                        try {
                            // Overwrites the camera's file with the downsampled bitmap as JPEG at
                            // quality 80, so the stored and uploaded file is the reduced one.
                            out = new FileOutputStream(new File(picturePath));
                            btmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        if (btmp != null) {
                            // The thumbnail is decoded again from the rewritten file, and btmp is
                            // replaced by the 150x150 version kept in the cell.
                            btmp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(picturePath), 150, 150);
                        }
                    } catch (java.lang.OutOfMemoryError e) {
                        Toast.makeText(getApplicationContext(), "图片太大或内存不够，已放弃处理！如反复出现此提示请重启程序。", Toast.LENGTH_LONG).show();
                        return;
                    }

                    HashMap<String, Object> picitem = new HashMap<String, Object>();
                    picitem.put("image", btmp);
                    // A new photo starts unchecked, unlike unsent photos loaded from the database.
                    picitem.put("isCheck", false);
                    picitem.put("uniqueName", witnessSample.getName());
                    picitem.put("state", "未发送");
                    picList.add(picitem);

                    // A new adapter over the same picList is built for each photo, with the same
                    // binder as Handler case 0.
                    simpleAdapter = new SimpleAdapter(this, picList, R.layout.picture_item, new String[] { "image", "isCheck", "uniqueName", "state" }, new int[] {
                            R.id.Image_item, R.id.cb_Item, R.id.tv_Workname, R.id.tv_sendstate });
                    simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Object data, String textRepresentation) {
                            boolean result = false;
                            // Bitmaps go into ImageViews and Booleans into CheckBoxes, returning
                            // true; any other pair returns false, so SimpleAdapter's default
                            // binding fills the text views.
                            if (view instanceof ImageView & data instanceof Bitmap) {
                                ImageView iv = (ImageView) view;
                                Bitmap bm = (Bitmap) data;
                                iv.setImageBitmap(bm);
                                result = true;
                            } else if (view instanceof CheckBox & data instanceof Boolean) {
                                CheckBox cb = (CheckBox) view;
                                boolean bool = (Boolean) data;
                                cb.setChecked(bool);
                                result = true;
                            }
                            return result;
                        }
                    });
                    gvImage.setAdapter(simpleAdapter);
                    // Cleared so that the next photo needs a fresh name from a camera launch.
                    PicName = null;

                    final AttachmentInfo attinfo = new AttachmentInfo();
                    // A random UUID becomes the ImageInfo Guid, which SaveImageInfo later uses to
                    // find the row.
                    attinfo.setId(UUID.randomUUID().toString());
                    attinfo.setSampleGuid(witnessSample.getGuid());
                    attinfo.setSampleWorkPart(witnessSample.getName());
                    // The session counter serves as both index and sequence; the index is what
                    // SaveImageInfo stores in the Sequence column.
                    attinfo.setIndex(index);
                    attinfo.setFileName(picturePath);
                    // TakeTime is stored as text in this pattern, for example 2-digit month and
                    // 24-hour time.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    String photoDate = formatter.format(curDate);
                    attinfo.setPhotoDate(photoDate);

                    attinfo.setLatitude(latitude);
                    attinfo.setLongitude(longitude);
                    attinfo.setGType(gType);
                    attinfo.setSequence(index);
                    // Saved false makes the first SaveImageInfo call insert the row.
                    attinfo.setSaved(false);
                    imglist.add(attinfo);

                    // Wifi uploads at once, mobile asks first, and any other state stores the
                    // photo locally as unsent.
                    switch (getNetworkState()) {
                    case 1:// WIFI网络
                        canBack = false;
                        buttonSendImage = false;
                        // picList.size() - 1 is the cell just appended, which matches the last
                        // imglist entry because both lists received one add.
                        savePictrueTask spt = new savePictrueTask(attinfo, picList.size() - 1, false);
                        spt.execute();
                        break;
                    case 2:// GPRS网络
                        // The dialog cannot be dismissed with back, so the user must choose
                        // between sending and storing locally.
                        new AlertDialog.Builder(this).setTitle("提示").setMessage("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                canBack = false;
                                buttonSendImage = false;
                                savePictrueTask spt = new savePictrueTask(attinfo, picList.size() - 1, false);
                                spt.execute();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On cancel the photo is stored locally as unsent, and SaveImageInfo
                                // marks the entry as saved.
                                dialog.dismiss();
                                SaveImageInfo(attinfo, 0);
                            }
                        }).setCancelable(false).show();
                        break;
                    default:// 无网络
                        // State 0 inserts the photo as unsent; the setSaved(true) below marks the
                        // record as saved even when the insert raised and only showed a toast.
                        SaveImageInfo(attinfo, 0);
                        imglist.get(imglist.size() - 1).setSaved(true);
                        Toast.makeText(getApplicationContext(), "没有网络，图片已保存在本地，请稍后发送！", Toast.LENGTH_LONG).show();
                        break;
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！", Toast.LENGTH_LONG).show();
                }
            }

        }
    }// end protected void onActivityResult(int requestCode,int resultCode,Intent
    // data)

    // 保存图片信息到数据库
    private void SaveImageInfo(AttachmentInfo atacinfo, int state) {
        // Runs on the UI thread through dbr. It is called with state 0 on capture and on upload
        // failure, and with 1 on upload success.
        String sql;
        Object[] args;
        if (atacinfo.getSaved()) {
            // A row already saved locally is only updated while it is still unsent (IsSend = 0),
            // so a sent row never goes back to 0. An unsaved photo is inserted instead, with
            // IsSend set to the given state (0 unsent, 1 sent), and is marked saved from then on.
            sql = "update ImageInfo set IsSend = ? where Guid = ? and IsSend = 0";
            args = new Object[] { state, String.valueOf(atacinfo.getId()) };
        } else {
            // Every value except Sequence is bound as a string, including IsSend, Latitude and
            // Longitude; Sequence is bound from getIndex.
            sql = "insert into ImageInfo(Guid,TakePerson,MaterialGuiD,Work,ImagePath,IsSend,Latitude,Longitude,TakeTime,Sequence) values(?,?,?,?,?,?,?,?,?,?)";
            args = new Object[] { String.valueOf(atacinfo.getId()), String.valueOf(ad.getLoginUser().getUserName()), String.valueOf(atacinfo.getSampleGuid()), String.valueOf(atacinfo.getSampleWorkPart()),
                    String.valueOf(atacinfo.getFileName()), String.valueOf(state), String.valueOf(atacinfo.getLatitude()), String.valueOf(atacinfo.getLongitude()), String.valueOf(atacinfo.getPhotoDate()), atacinfo.getIndex() };
        }
        try {
            dbr.execSQL(sql, args);
            // Reached only when execSQL succeeds; after an SQLException the record stays unsaved,
            // so a later call inserts again.
            atacinfo.setSaved(true);
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), "图片保存到手机本地失败！", Toast.LENGTH_LONG).show();
        }
    }

    // 上传证据照片图片文件
    class savePictrueTask extends AsyncTask<String, Integer, ResponseCode> {
        /**
         * dg is created only for a single-photo task, where buttonSend is false; batch tasks
         * report progress through globalDlg in onPostExecute.
         */
        ProgressDialog dg = null;
        AttachmentInfo ainfo;
        /**
         * Position of this photo in both picList and imglist, used by onPostExecute to update the
         * cell.
         */
        int locationInAdapter;
        boolean buttonSend = false;

        /**
         * sendType true marks a task started by the send button, false a task started right after
         * a photo.
         */
        public savePictrueTask(AttachmentInfo attinfo, int location, boolean sendType) {
            ainfo = attinfo;
            locationInAdapter = location;
            buttonSend = sendType;
        }

        @Override
        protected void onPreExecute() {
            // A single upload shows its own non-cancelable dialog, which onPostExecute dismisses.
            if (!buttonSend) {
                dg = new android.app.ProgressDialog(PictureActivity.this);
                dg.setMessage("正在发送...");
                dg.setIndeterminate(false);
                dg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dg.setProgress(0);
                dg.setCancelable(false);
                dg.show();
            }
        }

        @Override
        protected ResponseCode doInBackground(String... params) {
            ResponseCode rc = new ResponseCode();
            FileInputStream fileInputStream = null;
            HttpURLConnection connection = null;
            try {
                Map<String, String> spt_params = new HashMap<String, String>();
                spt_params.put("Token", token);
                spt_params.put("dataGuid", ainfo.getSampleGuid());
                spt_params.put("Index", String.valueOf(ainfo.getIndex()));
                // Empty fields are still sent, as empty part bodies.
                spt_params.put("vmGuid", "");
                spt_params.put("FileName", ainfo.getFileName());
                spt_params.put("CellInfo", "");
                spt_params.put("Latitude", Double.toString(ainfo.getLatitude()));
                spt_params.put("Longitude", Double.toString(ainfo.getLongitude()));
                spt_params.put("GType", Integer.toString(ainfo.getGType()));
                spt_params.put("PhotoDate", ainfo.getPhotoDate());
                spt_params.put("Remark", "");
                spt_params.put("Description", "");
                spt_params.put("oper", ad.getLoginUser().getUserName());
                spt_params.put("PersonGuid", ad.getLoginUser().getPersonGuid());
                // The category is a fixed text value sent with every photo.
                spt_params.put("AttachmentsCategories", "手机");
                spt_params.put("PicPos", "");
                spt_params.put("thumb", "true");

                File filePath = new File(ainfo.getFileName());
                // The MD5 is computed from a separate read of the file before the upload stream is
                // opened.
                String imageMd5 = getFileMd5(filePath);

                fileInputStream = new FileInputStream(filePath);
                String pictureAddress = ad.getPictrueAddress();
                // An empty configured address falls back to a fixed default host.
                if ("".equals(pictureAddress))
                    pictureAddress = "http://pictures.example:8081";
                URL url = new URL(pictureAddress + "/RemoteSvrWebsite/Service/RemoteUpload.Remote");
                connection = (HttpURLConnection) url.openConnection();
                // Chunked streaming in 1 MiB chunks sends the body without a Content-Length, so
                // the file is not buffered whole in memory.
                connection.setChunkedStreamingMode(1024 * 1024);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
                connection.setRequestProperty("accept-language", "zh-cn,zh;q=5");
                connection.setRequestProperty("Charset", CHARSET);
                // The boundary in this header is the one each part below is preceded by, written
                // as "--" plus BOUNDARY.
                connection.setRequestProperty("Content-Type", MUTIPART_FORMDATA + ";boundary=" + BOUNDARY);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // Opening delimiter of the file part, followed by its headers, a blank line and
                // then the raw file bytes.
                outputStream.writeBytes(PREFIX + BOUNDARY + LINEEND);
                // The file part's field name is the file's MD5 hex string and its filename is the
                // full local path. If getFileMd5 returned null, the name is the text "null".
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + imageMd5 + "\";filename=\"" + filePath + "\"" + LINEEND); // name参数指定为文件的MD5值，filename参数指定为文件磁盘路径
                outputStream.writeBytes("Content-Type:" + CONTENTTYPE + ";charset=" + CHARSET + LINEEND);
                outputStream.writeBytes(LINEEND);

                // Buffer size is the smaller of the remaining bytes and 1 MiB. For a 2.5 MiB file
                // the reads are 1 MiB, 1 MiB and 0.5 MiB; then available is 0, a zero-length read
                // returns 0 and the loop ends.
                int maxBufferSize = 1024 * 1024;
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int uploadSize = 0;
                int bytesRead = 0;
                // The buffer is allocated once at the first size, and later sizes never exceed it
                // because available only shrinks as the file is read.
                for (bytesRead = fileInputStream.read(buffer, 0, bufferSize); bytesRead > 0; bytesRead = fileInputStream.read(buffer, 0, bufferSize)) {
                    outputStream.write(buffer, 0, bufferSize);

                    if (!buttonSend) {
                        uploadSize += bufferSize;
                        // Progress is bytes sent over file length as a percent: after 1 MiB of a
                        // 2.5 MiB file it is 40.
                        publishProgress((int) (uploadSize / (float) filePath.length() * 100));
                    }

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                }
                // CRLF ends the file data; the next bytes are the form parts.
                outputStream.writeBytes(LINEEND);
                // The form parts follow the file part's CRLF directly, as UTF-8 bytes.
                outputStream.write(bulidFormText(spt_params).getBytes(CHARSET));
                // The closing delimiter is "--", BOUNDARY, "--" and CRLF.
                outputStream.writeBytes(PREFIX + BOUNDARY + PREFIX + LINEEND);
                outputStream.close();

                // getResponseCode blocks until the server answers.
                int serverResponseCode = connection.getResponseCode();
                String serverResponseMessage;
                // On 200 the code stored is the trimmed HTTP reason phrase, not the response body.
                if (serverResponseCode == 200) {
                    rc.setSuccess(true);
                    serverResponseMessage = connection.getResponseMessage();
                    rc.setCode(serverResponseMessage.toString().trim());
                } else {
                    rc.setSuccess(false);
                    rc.setCode("连接服务器出错！错误码：" + serverResponseCode);
                }

                // The streams are closed and the connection disconnected here, and again in
                // finally; the repeats do nothing further.
                connection.disconnect();
                fileInputStream.close();
                outputStream.close();
                return rc;

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                rc.setSuccess(false);
                rc.setCode("FileNotFoundException:" + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                rc.setSuccess(false);
                rc.setCode("IOException:" + ex.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                rc.setSuccess(false);
                rc.setCode(ex.getMessage());
            } finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                } catch (IOException e) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return rc;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // publishProgress is called only when buttonSend is false, which is also when dg is
            // created, so dg is set whenever this runs.
            dg.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(ResponseCode result) {
            super.onPostExecute(result);
            // A batch counts every finished task, success or failure, so a batch with a failure
            // still reaches sendItemCount.
            if (buttonSendImage)
                currentSendItem++;

            // On success the cell is unchecked and labelled as sent, so a later send does not
            // include it again.
            if (result.getSuccess()) {// 发送成功
                imglist.get(locationInAdapter).setStatus(1);
                imglist.get(locationInAdapter).setSelected(false);
                picList.get(locationInAdapter).put("state", "发送成功");
                picList.get(locationInAdapter).put("isCheck", false);
                simpleAdapter.notifyDataSetChanged();

                // State 1 updates an unsent saved row, or inserts a fresh photo that was uploaded
                // straight after capture.
                SaveImageInfo(ainfo, 1);

                // The server status update runs on its own thread for each successful photo; a
                // failure there is reported through message 21.
                Thread us = new Thread(new UpdateState(imglist.get(locationInAdapter).getSampleGuid()));
                us.start();

                if (fromTakePictrue) {// 从拍照页面进入，发送所有照片
                    // A single send shows the choice at once; a batch shows it only when the task
                    // that brings currentSendItem to sendItemCount succeeds. With three checked,
                    // that is the third finished task.
                    if (!buttonSend || (buttonSend && currentSendItem == sendItemCount)) {
                        new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("已发送照片，请选择操作：").setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returning closes dbr and opens WitnessTabActivity with the
                                // original extras.
                                dbr.close();
                                dbr = null;
                                Intent intent = new Intent();
                                intent.putExtras(bd);
                                intent.setClass(PictureActivity.this, WitnessTabActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.drawable.left_in, R.drawable.right_out);
                                finish();
                            }
                        }).setNeutralButton("再拍一张", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 如果GPS数据为空，则不能拍照
                                if (GPSInformation.instance(getApplicationContext()).hasGPSData()) {
                                    // Builds the next PicName from the current time as
                                    // yyyyMMddHHmmss plus .jpg, then launches the camera the same
                                    // way MyListener does.
                                    java.util.Date date = new Date(System.currentTimeMillis());
                                    SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                                    PicName = "M_" + dateFormat.format(date) + ".jpg";

                                    File photofile = new File(Environment.getExternalStorageDirectory().getPath() + "/Material");
                                    if (!photofile.exists() || !photofile.isDirectory()) {
                                        photofile.mkdirs();
                                    }
                                    try {
                                        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        File filename = new File(photofile + File.separator + PicName);
                                        Uri uri1 = Uri.fromFile(filename);
                                        in.putExtra(MediaStore.EXTRA_OUTPUT, uri1);
                                        startActivityForResult(in, RESULT_CAPTURE_IMAGE);
                                    } catch (ActivityNotFoundException ae) {
                                        Toast.makeText(getApplicationContext(), "启动相机失败！", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！", Toast.LENGTH_LONG).show();
                                }

                            }
                        }).setPositiveButton("完成见证", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog = new ProgressDialog(PictureActivity.this);
                                mDialog.setTitle("见证");
                                mDialog.setMessage("正在提交见证数据，请稍候...");
                                mDialog.show();
                                // Completing the witness submits witnessSample on a worker thread;
                                // the result comes back as message 1 or 2.
                                Thread saveData = new Thread(new saveDataThread(witnessSample));
                                saveData.start();
                            }
                        }).show();
                    }// end if
                } else {// 从照片历史记录页面进入，发送选中照片
                    // History entry: gathers the distinct sample ids of successfully sent photos
                    // for a later batch witness.
                    if (!sampleIdList.contains(ainfo.getSampleGuid())) {
                        sampleIdList.add(ainfo.getSampleGuid());
                    }

                    // When the last batch task succeeds, the batch dialog closes and the user is
                    // offered a batch witness of every collected sample.
                    if (currentSendItem == sendItemCount) {
                        globalDlg.dismiss();
                        canBack = true;
                        if (!fromTakePictrue) {
                            new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("图片发送成功，是否要见证已发送图片所属的所有样品？").setPositiveButton("批量见证", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Joins the ids with vertical bars: a and b give "|a|b", then
                                    // "a|b" once the first character is cut.
                                    String guids = "";
                                    for (String s : sampleIdList) {
                                        guids += "|" + s;
                                    }
                                    if (guids.length() > 0)
                                        guids = guids.substring(1, guids.length());

                                    mDialog = new ProgressDialog(PictureActivity.this);
                                    mDialog.setTitle("见证");
                                    mDialog.setMessage("正在进行批量见证，请稍候...");
                                    mDialog.show();
                                    Thread BatchWitness = new Thread(new BatchWitnessThread(guids));
                                    BatchWitness.start();

                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }// end if (!fromTakePictrue)
                    }
                }// end if (fromTakePictrue)

            } else {// 发送失败
                // On failure the record gets status 0 and the cell a failed label; state 0 inserts
                // the row if it was never saved, so the photo stays on the device as unsent.
                imglist.get(locationInAdapter).setStatus(0);
                imglist.get(locationInAdapter).setSelected(true);
                picList.get(locationInAdapter).put("state", "发送失败");
                simpleAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), result.getCode(), Toast.LENGTH_LONG).show();
                SaveImageInfo(ainfo, 0);
            }

            // A single task unblocks back and closes its own dialog; a batch advances globalDlg as
            // finished over total, so 2 of 3 gives 66.
            if (!buttonSendImage) {
                canBack = true;
                dg.dismiss();
            } else {
                if (globalDlg != null)
                    globalDlg.setProgress((int) ((float) currentSendItem / sendItemCount * 100));
                if (currentSendItem == sendItemCount) {
                    globalDlg.dismiss();
                    canBack = true;
                }
            }

        }// end protected void onPostExecute(ResponseCode result)

        /**
         * Opening the file can throw to the caller; errors inside the mapping or digest are
         * caught, and the method then returns null.
         */
        private String getFileMd5(File filePath) throws IOException {
            String value = null;
            FileInputStream is = new FileInputStream(filePath);
            try {
                // Maps the whole file read-only so the digest reads it without a byte array of the
                // file's size.
                MappedByteBuffer byteBuffer = is.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, filePath.length());
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(byteBuffer);
                // Signum 1 makes the digest a positive number; toString(16) drops leading zero
                // digits, so the hex string can be shorter than 32 characters.
                BigInteger bi = new BigInteger(1, md5.digest());
                return value = bi.toString(16);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return value;
        }

        /**
         * Returns an empty string for a null or empty map; otherwise it returns every form part,
         * each ended by CRLF.
         */
        private String bulidFormText(Map<String, String> spt_params) throws Exception {
            if (spt_params == null || spt_params.isEmpty()) {
                return "";
            }

            StringBuffer sb = new StringBuffer("");
            // A fixed part named NULL comes first, before the supplied fields.
            sb.append(PREFIX + BOUNDARY + LINEEND);
            sb.append("Content-Disposition:form-data;name=\"NULL\"" + LINEEND);
            sb.append(LINEEND);
            sb.append("空");
            sb.append(LINEEND);

            // Each entry becomes "--BOUNDARY", CRLF, its Content-Disposition line, CRLF, a blank
            // line, the value and CRLF, in the map's iteration order, which a HashMap leaves
            // unspecified.
            for (Map.Entry<String, String> entry : spt_params.entrySet()) {
                sb.append(PREFIX + BOUNDARY + LINEEND);
                sb.append("Content-Disposition:form-data;name=\"" + entry.getKey() + "\"" + LINEEND);
                sb.append(LINEEND);
                sb.append(entry.getValue());
                sb.append(LINEEND);
            }

            // Encodes with the platform default charset and decodes as UTF-8; Android's default
            // charset is UTF-8, so the text comes back unchanged.
            return new String(sb.toString().getBytes(), "UTF-8");
        }

        // 更新样品审核状态线程
        class UpdateState implements Runnable {
            /**
             * Sample Guid whose status is sent to the server after one of its photos uploads.
             */
            private String sampleGuid;

            public UpdateState(String guid) {
                sampleGuid = guid;
            }

            @Override
            public void run() {
                // Reads the token again from AppData instead of using the field read in onCreate.
                String token = ad.getLoginUser().getCode();
                String address = ad.getAddress();
                UpdateStatus(address, token, sampleGuid);
            }

            private void UpdateStatus(String address, String token, String sampleGuid) {
                // The address, token and Guid are appended to the query string as given, without
                // URL encoding.
                String urlStr = address + "/Service/MobileDeviceWebSvr.asmx/UpdateSampleAuditStatus?&token=" + token + "&sampleGuid=" + sampleGuid;
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Waits up to 5 seconds to connect; no read timeout is set here.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    // Non-200 responses are dropped without a message; only a 200 whose parsed
                    // result is null or unsuccessful reaches the Handler.
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ResponseCode rc = new ResponseCode();
                        rc = MyFunction.Login(in);
                        in.close();
                        if (rc == null || !rc.getSuccess()) {
                            Message msg = handler.obtainMessage();
                            Bundle bd = new Bundle();
                            // When MyFunction.Login returns null, an empty error string is sent.
                            bd.putString("error", rc == null ? "" : rc.getError());// 后台返回错误信息
                            msg.setData(bd);
                            msg.what = 21;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // 网络连接超时
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }// end private void UpdateStatus(String address,String token,String sampleGuid)

        }// end class UpdateState implements Runnable

    }// end savePictrueTask

    // 后台线程保存检测项目数据
    class saveDataThread implements Runnable {
        /**
         * Sample to submit as witnessed; run posts message 1 with its name and Guid on success, or
         * message 2 with its name and the server error.
         */
        WitnessSample ws;

        public saveDataThread(WitnessSample data) {
            this.ws = data;
        }

        @Override
        public void run() {
            String token = ad.getLoginUser().getCode();
            // The result array is read as a success flag text at index 0 and an error message at
            // index 1.
            String[] rst = MyFunction.SavaDataServer(ad.getAddress(), token, ws.getProjectId(), ws.getGuid(), "", "", "", true, "");
            Message msg = handler.obtainMessage();
            // Success is the exact string "true"; any other value, including null, counts as
            // failure.
            if ("true".equals(rst[0])) {
                Bundle bd = new Bundle();
                bd.putString("uniqueName", ws.getName());
                bd.putString("guid", ws.getGuid());
                msg.setData(bd);
                msg.what = 1;
            } else {
                Bundle bd = new Bundle();
                bd.putString("uniqueName", ws.getName());
                bd.putString("error", rst[1]);// 后台返回错误信息
                msg.setData(bd);
                msg.what = 2;
            }
            PictureActivity.this.handler.sendMessage(msg);
        }

    }// end saveDataThread

    /**
     * Removes the local WitnessSample row once the server accepted the witness; any exception is
     * swallowed.
     */
    private void DeleteSampleDataInDB(String guid) {
        try {
            String sql = "delete from WitnessSample where Guid=?";
            dbr.execSQL(sql, new Object[] { String.valueOf(guid) });
        } catch (Exception e) {
        }
    }

    /**
     * Created as a field on the UI thread, so handleMessage runs there. Codes: 0 is load finished,
     * 1 and 2 are witness results, 11 and 12 batch witness results, and 21 a failed status update.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Binds the freshly loaded picList to a new adapter using the same Bitmap and Boolean
            // binder as onActivityResult.
            case 0:
                mDialog.cancel();
                simpleAdapter = new SimpleAdapter(PictureActivity.this, picList, R.layout.picture_item, new String[] { "image", "isCheck", "uniqueName", "state" }, new int[] {
                        R.id.Image_item, R.id.cb_Item, R.id.tv_Workname, R.id.tv_sendstate });
                simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean result = false;
                        if (view instanceof ImageView & data instanceof Bitmap) {
                            ImageView iv = (ImageView) view;
                            Bitmap bm = (Bitmap) data;
                            iv.setImageBitmap(bm);
                            result = true;
                        } else if (view instanceof CheckBox & data instanceof Boolean) {
                            CheckBox cb = (CheckBox) view;
                            boolean bool = (Boolean) data;
                            cb.setChecked(bool);
                            result = true;
                        }
                        return result;
                    }
                });
                gvImage.setAdapter(simpleAdapter);
                break;
            // Witness accepted: marks the sample as sent and deletes its local WitnessSample row.
            case 1:
                mDialog.cancel();
                witnessSample.setIsSended(true);
                Bundle bundle = msg.getData();
                String uniqueName = bundle.getString("uniqueName");
                String guid = bundle.getString("guid");
                // DeleteSampleDataInDB uses dbr, which is still open here because only the return
                // paths close it.
                DeleteSampleDataInDB(guid);

                if (!fromTakePictrue) {
                    new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("样品“" + uniqueName + "”见证成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                        }
                    }).setCancelable(false).show();
                } else {
                    Toast.makeText(getApplicationContext(), "样品“" + uniqueName + "”见证已完成！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // bd here is the activity's extras field; the local bd declared under case 2
                    // is not yet in scope at this point of the switch.
                    intent.putExtras(bd);
                    intent.setClass(PictureActivity.this, WitnessTabActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.left_in, R.drawable.right_out);
                    finish();
                }

                break;
            // Witness failed: the history entry shows a dialog, while the camera entry shows a
            // toast and stays on the page.
            case 2:
                mDialog.cancel();
                Bundle bd = msg.getData();
                String uniqueName2 = bd.getString("uniqueName");
                String error = bd.getString("error");
                if (!fromTakePictrue) {
                    new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("样品“" + uniqueName2 + "”见证失败！" + error).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                        }
                    }).setCancelable(false).show();
                } else {
                    Toast.makeText(getApplicationContext(), "样品“" + uniqueName2 + "”见证失败！" + error, Toast.LENGTH_SHORT).show();
                }

                break;
            // A successful batch witness only shows a toast; the list is not reloaded.
            case 11:
                mDialog.cancel();
                Toast.makeText(getApplicationContext(), "批量见证成功！", Toast.LENGTH_SHORT).show();
                break;
            case 12:
                mDialog.cancel();
                Bundle bdr = msg.getData();
                String error2 = bdr.getString("error");
                Toast.makeText(getApplicationContext(), "批量见证失败！" + error2, Toast.LENGTH_SHORT).show();
                break;
            // Only a toast is shown; the photo's local send state is not changed by this failure.
            case 21:
                Bundle bd2 = msg.getData();
                String error0 = bd2.getString("error");// 后台返回错误信息
                Toast.makeText(getApplicationContext(), "修改样品状态失败！" + error0, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Runnable wrapper so getPictureInfoFormDB can run off the UI thread; it is started from
     * onCreate and the refresh button.
     */
    class visitDataBases implements Runnable {
        public void run() {
            getPictureInfoFormDB();
        }
    }

    /**
     * One listener class serves every button, dispatching on the clicked view's id.
     */
    private class MyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.img_pictrueback) {
                // While an upload is running, canBack is false and the back button does nothing.
                if (canBack) {
                    ResponseBcak();
                }
            } else if (v.getId() == R.id.btnCamera) {

                // 如果GPS数据为空，则不能拍照
                if (GPSInformation.instance(getApplicationContext()).hasGPSData()) {
                    // Each launch gets a fresh file name, which onActivityResult reads back to
                    // find the photo.
                    PicName = "M_" + MyFunction.getPictrueFileName();

                    // Creates the Material folder if it is missing, so the camera can write into
                    // it.
                    File photofile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Material");
                    if (!photofile.exists() || !photofile.isDirectory()) {
                        photofile.mkdirs();
                    }
                    try {
                        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File filename = new File(photofile + File.separator + PicName);
                        Uri uri1 = Uri.fromFile(filename);
                        // EXTRA_OUTPUT asks the camera to write the full picture to this file;
                        // onActivityResult then reads it from the path rebuilt from PicName.
                        in.putExtra(MediaStore.EXTRA_OUTPUT, uri1);
                        startActivityForResult(in, RESULT_CAPTURE_IMAGE);
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), "启动相机失败！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "获取定位数据失败，不能拍照！", Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.btnRefresh) {
                // Refresh works only in the history entry; in the camera entry the button does
                // nothing.
                if (!fromTakePictrue) {
                    mDialog.setTitle("加载图片");
                    mDialog.setMessage("正在加载本地图片，请稍候...");
                    mDialog.show();
                    Thread getData = new Thread(new visitDataBases());
                    getData.start();
                }
            } else if (v.getId() == R.id.btdelete) {
                deleteImage();
            } else if (v.getId() == R.id.btsend) {
                // No network shows a toast, wifi goes straight to sendImage, and mobile asks for
                // confirmation first.
                int networkState = getNetworkState();
                switch (networkState) {
                case 0:
                    Toast.makeText(getApplicationContext(), "没有网络，请检查设置！", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    sendImage();
                    break;
                case 2:
                    new AlertDialog.Builder(PictureActivity.this).setTitle("提示").setMessage("当前网络并非WiFi状态，发送图片将耗费流量，确定要发送吗？").setPositiveButton("确定发送", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendImage();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    break;
                }

            } else if (v.getId() == R.id.btseleteAll) {
                // Sets every cell and record to selectAll, then flips it; an empty list leaves
                // selectAll unchanged.
                if (picList.size() > 0) {
                    for (int i = 0; i < picList.size(); i++) {
                        picList.get(i).put("isCheck", selectAll);
                        imglist.get(i).setSelected(selectAll);
                    }
                    if (simpleAdapter.getCount() > 0)
                        simpleAdapter.notifyDataSetChanged();
                    // The flip happens after applying, so presses alternate between checking and
                    // unchecking every cell.
                    selectAll = !selectAll;
                }
            }
        }// end public void onClick(View v)
    }// end private class MyListener implements View.OnClickListener

    /**
     * Toggles the tapped cell in both picList and imglist, so the checkbox and the record's
     * selection stay in step.
     */
    private AdapterView.OnItemClickListener gvItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean check = (Boolean) picList.get(position).get("isCheck");
            picList.get(position).put("isCheck", !check);
            imglist.get(position).setSelected(!check);
            simpleAdapter.notifyDataSetChanged();
        }
    };// end private OnItemClickListener gvItemClick

    /**
     * Multipart framing: every part starts with PREFIX plus BOUNDARY, lines end with CRLF, and the
     * body ends with PREFIX, BOUNDARY and PREFIX.
     */
    private static final String BOUNDARY = "---------------------------7da2137580612";
    private static final String PREFIX = "--";
    private static final String LINEEND = "\r\n";
    private static final String CHARSET = "utf-8";
    private static final String MUTIPART_FORMDATA = "multipart/form-data";
    private static final String CONTENTTYPE = "application/octet-stream";

    /*
     * 批量见证
     */
    class BatchWitnessThread implements Runnable {
        /**
         * Sample Guids joined with vertical bars, as built in onPostExecute.
         */
        String sampleIds;

        public BatchWitnessThread(String s) {
            this.sampleIds = s;
        }

        @Override
        public void run() {
            // Sends the bar-joined Guids with the token; the result array uses index 0 for a
            // success flag text and index 1 for the error, posted as message 11 or 12.
            String[] rst = MyFunction.BatchWitness(ad.getAddress(), token, sampleIds);
            Message msg = handler.obtainMessage();
            if ("true".equals(rst[0])) {
                msg.what = 11;
            } else {
                Bundle bd = new Bundle();
                bd.putString("error", rst[1]);
                msg.setData(bd);
                msg.what = 12;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Handles the hardware back key in place of the default, so leaving goes through ResponseBcak.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getRepeatCount 0 makes a held key act once, and the canBack check blocks leaving during
        // uploads.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (canBack) {
                ResponseBcak();
            }
        }
        // Returning true for Back means the system never handles Back itself. Leaving the
        // page always goes through ResponseBcak and only when canBack is true. Other keys,
        // such as volume, go on to the system.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Camera entry: closes dbr and opens WitnessTabActivity with a new bundle holding only
     * projectId and projectName. History entry: closes dbr and finishes back to the previous page.
     */
    private void ResponseBcak() {
        if (fromTakePictrue) {// 从拍照页面进入，直接返回检测项目列表页面
            if (dbr != null) {
                dbr.close();
                dbr = null;
            }

            // Only the project extras are passed on; the sample extras from the launch are not
            // forwarded on this path.
            Bundle bundle = new Bundle();
            bundle.putString("projectId", bd.getString("projectId"));
            bundle.putString("projectName", bd.getString("projectName"));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(this, WitnessTabActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.drawable.left_in, R.drawable.right_out);
        } else {
            // 从照片历史记录页面进入，返回回到上一页面
            dbr.close();
            dbr = null;
            finish();
        }// end if (fromTakePictrue)
    }

    /**
     * Recycles every thumbnail still held in picList before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        for (int i=0;i<picList.size();i++) {
            if (picList.get(i)==null)
                continue;
            else if (picList.get(i).get("image") != null) {
                if (!((Bitmap)picList.get(i).get("image")).isRecycled()) {
                    ((Bitmap)picList.get(i).get("image")).recycle();
                    // The image key is removed only for bitmaps recycled here, so no cell keeps a
                    // recycled bitmap.
                    picList.get(i).remove("image");
                }
            }
        }
        System.gc();
        super.onDestroy();
    }
    
}
