/*
 * Sends one attachment file to the server as a multipart/form-data POST to pictrueAddress plus a
 * fixed service path. upload writes a file part named by the file's MD5, then the metadata text
 * parts built by bulidFormText, then the closing delimiter. It turns the HTTP status, or any
 * caught exception, into a ResponseCode instead of throwing. Token, user and the progress flag are
 * fixed per instance, and a listener set through AddProgressListener before upload receives
 * percentages while the file bytes are written.
 */
package com.example.classes;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传实现类
 *
 */
public class Uploader {
	
	private static final String BOUNDARY = "---------------------------7da2137580612"; //数据分隔线
	private static final String MUTIPART_FORMDATA = "multipart/form-data";
	private static final String PREFIX = "--";  //内容开始
	private static final String LINEEND = "\r\n"; //换行
	private static final String CONTENTTYPE = "application/octet-stream"; //内容类型
	private static final String CHARSET = "utf-8";
	
	private ProgressListener Listener;
	private String token;
	private UserInfo userInfo;
	private String pictrueAddress;
	private boolean isReportProgress;
	

	public Uploader(String Token,String PictrueAddress,UserInfo UserInfo,boolean IsReportProgress)
	{
		this.token=Token;
		this.userInfo=UserInfo;
		this.pictrueAddress=PictrueAddress;
		this.isReportProgress=IsReportProgress;
	}
	
	/**
	 * 上传到服务器
	 *
	 * @param ainfo
	 * @return ResponseCode
	 */
	public ResponseCode upload(AttachmentInfo ainfo) 
	{
		ResponseCode result=new ResponseCode();
		FileInputStream fileInputStream = null;
		HttpURLConnection httpUrlConn = null;
		
		try
		{
			// HashMap iteration order decides the order of the text parts, so the parts are not
			// sent in the order of these put calls.
			Map<String,Object> spt_params=new HashMap<String, Object>();
			spt_params.put("Token",token); 
			spt_params.put("dataGuid", ainfo.getSampleGuid());
			spt_params.put("Index", String.valueOf(ainfo.getIndex())); 
			spt_params.put("vmGuid", "");
			spt_params.put("FileName", ainfo.getFileName()); 
			
			spt_params.put("CellInfo", "");
			spt_params.put("Latitude", Double.toString(ainfo.getLatitude()));
			spt_params.put("Longitude", Double.toString(ainfo.getLongitude()));
			spt_params.put("GType",Integer.toString(ainfo.getGType()));
		    spt_params.put("PhotoDate", ainfo.getPhotoDate()); 
		    spt_params.put("Remark", "");
		    spt_params.put("Description", "");
		    spt_params.put("oper", userInfo.getUserName());
			spt_params.put("PersonGuid", userInfo.getPersonGuid());
			spt_params.put("AttachmentsCategories", "手机");
			spt_params.put("PicPos", "");
			spt_params.put("thumb", true);	
			spt_params.put("MaterialType", ainfo.getMaterialType());	
			
			// The same file name serves as the local path to read, the FileName field and the
			// filename attribute of the file part.
			File filePath=new File(ainfo.getFileName());	
			String imageMd5=MyFunction.getFileMd5(filePath);
			fileInputStream = new FileInputStream(filePath);  //读取文件	
			URL url = new URL(this.pictrueAddress+"/RemoteSvrWebsite/Service/RemoteUpload.Remote");  
			httpUrlConn=(HttpURLConnection) url.openConnection(); 
			// Chunked streaming sends the body in 1 MiB chunks as it is written, so no
			// Content-Length is needed and the whole file is not buffered in memory first.
			httpUrlConn.setChunkedStreamingMode(1024*1024);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setUseCaches(false);		 
			httpUrlConn.setRequestMethod("POST");
			
            httpUrlConn.setRequestProperty("Connection", "Keep-Alive"); 
            httpUrlConn.setRequestProperty("accept-language", "zh-cn,zh;q=5"); 
            httpUrlConn.setRequestProperty("Charset", CHARSET);  //设置编码			
            httpUrlConn.setRequestProperty("Content-Type", MUTIPART_FORMDATA + ";boundary=" + BOUNDARY);
            
            DataOutputStream outputSteam=new DataOutputStream(httpUrlConn.getOutputStream());   
            // The delimiter lines written here and in bulidFormText must equal PREFIX +
            // BOUNDARY. Changing BOUNDARY means changing these literals too.
            outputSteam.writeBytes("-----------------------------7da2137580612"+LINEEND); 
            outputSteam.writeBytes("Content-Disposition: form-data; name=\""+imageMd5+"\";filename=\""+ filePath+"\""+ LINEEND);
            outputSteam.writeBytes("Content-Type:application/octet-stream;charset=utf-8"+LINEEND);
            outputSteam.writeBytes(LINEEND);
            int maxBufferSize = 1024*1024;    
            // totalSize is the byte count that available() reports at the start, and it is the
            // denominator for every progress percentage.
            int bytesAvailable = fileInputStream.available();
            int totalSize = bytesAvailable;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);   
            byte[] buffer = new byte[bufferSize];   
            int length = -1; 
            int sum=0;   
            length = fileInputStream.read(buffer,0,bufferSize); 
            // The loop stops when read returns 0 or -1. Because each request size comes from
            // available(), a request for 0 bytes returns 0.
            while(length > 0){ 
                outputSteam.write(buffer,0,length); 
                if(isReportProgress==true)
                {                
                	sum+= length;
	                if(Listener!=null)
	    			{
	                	// Example: with totalSize 4,000,000 and sum 1,048,576 after the first
	                	// chunk, 26.2144 is cast down to 26.
	                	Listener.progressEvent((int)(((float)sum/(float)(totalSize)*100.0f)));
	    			}
                }
                bytesAvailable = fileInputStream.available();;   
                bufferSize = Math.min(bytesAvailable, maxBufferSize);   

                length = fileInputStream.read(buffer,0, bufferSize);   

             }    
             outputSteam.writeBytes(LINEEND);   
            
            String formEndLine=bulidFormText(spt_params);
            // The form parts follow the file part's CRLF directly, as UTF-8 bytes.
            outputSteam.write(formEndLine.getBytes(CHARSET));
            
            outputSteam.writeBytes("-----------------------------7da2137580612--" + LINEEND);
            
            // The body must be complete before getResponseCode, which waits for the server's
            // reply.
            outputSteam.close();		             
            int httpCode=httpUrlConn.getResponseCode();			

            // Only status 200 counts as success, with the response message as the code. Any other
            // status, such as 500, gives a failure message carrying that number.
            if (httpCode==200)
            {
            	result.setSuccess(true);
            	String responseMsg=httpUrlConn.getResponseMessage();
            	result.setCode(responseMsg.toString().trim());
            }
            else
            {
            	result.setSuccess(false);
            	result.setCode("连接服务器出错！错误码："+httpCode);
            }		            
            httpUrlConn.disconnect();
            
            fileInputStream.close();
            outputSteam.close();
 			
		}
		catch (FileNotFoundException e) {
        	e.printStackTrace();
        	result.setSuccess(false);
        	result.setCode("FileNotFoundException:"+e.getMessage());
        } 
        catch (IOException e) {
            e.printStackTrace();
            result.setSuccess(false);
        	result.setCode("错误：没有网络");
        } 
		catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setCode(e.getMessage());
		}
		finally {
			// This runs on every path, so the stream and connection are released even after an
			// exception; a failure to close is ignored.
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException e) {
			}
			if (httpUrlConn != null)
				httpUrlConn.disconnect();
		}

		return result;
	}
	
	/**
	 * Builds all text parts as one string: a fixed part named "NULL" first, then one part per map
	 * entry. Each part is a delimiter line, a Content-Disposition header, a blank line, the value
	 * and CRLF. Values are appended through their string form, so a null value is sent as the text
	 * "null".
	 */
	private String bulidFormText(Map<String, Object> spt_params)throws Exception
	{
		// A null or empty map yields no text parts at all, not even the fixed "NULL" part.
		if( spt_params ==null || spt_params .isEmpty()) 
		{ 
			return ""; 
		} 
		
		StringBuffer sb=new StringBuffer(""); 
		sb.append("-----------------------------7da2137580612\r\n"); 
		sb.append("Content-Disposition:form-data;name=\"NULL\""+"\r\n"); 
		sb.append("\r\n"); 
		sb.append("空"); 
		sb.append("\r\n");
		for (Map.Entry<String, Object> entry : spt_params.entrySet()) 
		{        	 
			sb.append("-----------------------------7da2137580612\r\n");
			sb.append("Content-Disposition:form-data;name=\""+entry.getKey()+"\""+"\r\n"); 
			sb.append("\r\n");
			sb.append(entry.getValue());
			sb.append("\r\n"); 
		}
		
		// The text is turned into bytes with the platform default charset and decoded back as
		// UTF-8. Where the default is UTF-8, as on Android, the string comes back unchanged.
		return new String(sb.toString().getBytes(),"UTF-8");
	}
	

	
	/**
	 * 添加实时上传进度事件处理
	 *
	 * @param listener
	 */
	public void AddProgressListener(ProgressListener listener)
	{
		// Only one listener is kept: a later call replaces the earlier one, and null stops
		// progress reports.
		Listener=listener;
	}
	
    /** 
	 * 上传进度回调 
	 */
	public interface ProgressListener
	{
		void progressEvent(int number);
	}
	

}
