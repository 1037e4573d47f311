/*
 * Keeps fetched text in the SQLite table data_cache, one content value per URL key, and keeps
 * article images as JPEG files in the app's file directory. cache() is the entry point: for
 * article-info keys, cacheImg parses the JSON, downloads each img through getImageStream, saves it
 * with imageCache and points its src at the local file. cache then updates the row qryCache finds,
 * or inserts a new one. getImageInCache reads a saved image back by file name, and hasDownloaded
 * and refreshDownloadFlag track magazine and user pairs in download_info. One shared instance from
 * getInstance holds the Context and DatabaseHelper.
 */
package com.cyrano.webread.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheService
{
	private Context context;
	private static CacheService instance = null;
	/**
	 * Static and never reset here, so the numbering carries across rebuilt instances; cacheImg
	 * bumps it once per matched img tag before downloading, so a failed image still uses up a
	 * number.
	 */
	private static int imageCount = 0;
	private DatabaseHelper	databaseHelper;
	
	private CacheService(Context context)
	{
		this.context = context;
		databaseHelper = DatabaseHelper.getDbHelperInstance(context);
	}
	
	/**
	 * Contexts are compared with !=, so passing a different Context object, even for the same app,
	 * swaps in a new instance and the old one is dropped without close().
	 */
	public static synchronized CacheService getInstance(Context context)
	{
		// Returns the instance kept for this application context. Otherwise it builds and keeps a
		// new one on the shared DatabaseHelper.
		if (instance == null || instance.context != context)
			instance = new CacheService(context);
		return instance;
	}
	
	public void close()
	{
		databaseHelper.close();
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 into the file named fileName, replacing any
	 * earlier file of that name; errors are only printed, so the caller cannot tell whether the
	 * write worked.
	 */
	public void imageCache(String fileName,Bitmap bitmap)
	{
		FileOutputStream fos = null;
		try
		{
			fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    fos.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public Bitmap getImageInCache(String fileName)
	{
		Bitmap b = null;
		try
		{
			File file = context.getFileStreamPath(fileName);
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
			bfOptions.inTempStorage=new byte[32 * 1024];
			
		    FileInputStream fs=null;
		    try {
		        if(file.exists()) 
		            fs = new FileInputStream(file);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    }
			
			if (fs != null)
			{
				try 
				{
					b = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions); 
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (fs !=null)
						try 
						{
							fs.close();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Synchronized on the instance, so the lookup and the insert or update happen as one step
	 * against the other synchronized methods; while writes go only through here, each key keeps
	 * one row.
	 */
	public synchronized void cache(String key, String content)
	{
		String stored = content;
		
		// Only keys starting with the article-info request prefix get their images made local;
		// every other response is stored exactly as given.
		if (key.startsWith("http://api.magapp.example/service/service?act=get.article.info"))
		{
			stored = cacheImg(content,key);
		}
		if (qryCache(key)==null)
			saveCache(key, stored);
		else
			updateCache(key, stored);
	}
	
	/**
	 * 图像缓存，仅解析文章接口获取正文信息中的图像URL
	 * @param message 正文和文章名，JSONObject格式
	 * @param parentUrl 查询文章信息的URL
	 */
	private String cacheImg(String message,String parentUrl)
	{
		// Stays the unchanged message when the JSON cannot be parsed, lacks message or subject, or
		// holds no image that downloads.
		String result = message;
		/*
		 * 解析图像
		 */
	    try 
	    {
	      JSONObject articleJson=new JSONObject(message);
	      
	      // Captures a quoted src inside an img tag, e.g. <img alt='a' src='pics/1.jpg'> gives
	      // pics/1.jpg; the rewrite below looks for the literal text src=" followed by that value,
	      // so it changes only double-quoted src values with no space around =.
	      String regex="<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";   
	      Pattern p=Pattern.compile(regex);
	      // The matcher walks the original message while stringBuffer holds the rewritten copy, so
	      // earlier replacements cannot shift or hide later matches.
	      Matcher m = p.matcher(articleJson.getString("message"));
	      StringBuffer stringBuffer = new StringBuffer(articleJson.getString("message"));
	      StringBuffer subject = new StringBuffer(articleJson.getString("subject"));
	      // result is rebuilt after each saved image, so when a later image fails the output still
	      // carries every replacement made before it.
	      while(m.find())
	      {
	    	  /*
	    	   * 1、下载图像
	    	   * 2、图像文件名：xxxx.jpg
	    	   */
	    	  String img = m.group(1);
	    	  // File name is the current time in milliseconds and a running count, for example
	    	  // 1400000000000_0.jpg, so images handled within one millisecond get files of their own.
	    	  String imageName =  new Date().getTime()+ "_" + (imageCount++) + ".jpg";
	    	  
	          try 
		      {
	        	  BitmapFactory.Options options = new BitmapFactory.Options();
	        	  options.inJustDecodeBounds = false;
	        	  options.inSampleSize = 1;
	        	  // RGB_565 uses 2 bytes per pixel and inSampleSize 1 keeps full size, so a
	        	  // 1000x800 image takes 1000 * 800 * 2 = 1,600,000 bytes once decoded.
	        	  options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;   

	    	      // The src is appended to a fixed server base, so it is treated as a path on that
	    	      // server; getImageStream gives null for any reply other than 200.
	    	      InputStream in = getImageStream("http://203.0.113.10/supersite/" + img);
	    	      Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
	    	      if (in != null)
	    	    	  in.close();
	    	      // An image that could not be loaded keeps its remote src.
	    	      if (bitmap == null)
	    	    	  continue;
	    	      imageCache(imageName, bitmap);
	    	      File file = context.getFileStreamPath(imageName);
	    		  // The image path is replaced as plain text, not as a regular expression.
	    		  stringBuffer = new StringBuffer(
	    				  stringBuffer.toString().replace("src=\"" + img, "src=\"file://" + file.getAbsolutePath()));
	    		  // Only message and subject survive in the rebuilt JSON, and any other fields are
	    		  // dropped. JSONObject escapes their quotes, backslashes and line breaks.
	    		  JSONObject rebuilt = new JSONObject();
	    		  rebuilt.put("message", stringBuffer.toString());
	    		  rebuilt.put("subject", subject.toString());
	    		  result = rebuilt.toString();
		      }
		      catch (Exception e) 
		      {
				e.printStackTrace();
		      }
	      }
	    } 
	    catch (JSONException e) 
	    {
		    e.printStackTrace();
	    }
		  	
		
		return result;
	}
	
	/**
	 * Encodes as JPEG at quality 100, then Base64 with the DEFAULT flag, which inserts line
	 * breaks; returns null for a null bitmap or an IOException.
	 */
	public static String bitmapToBase64(Bitmap bitmap)
	{
		String result = null;
		ByteArrayOutputStream baos = null;
		byte[] buffer = null;
		if(bitmap != null)
		{
			try
			{
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.flush();
				baos.close();
				
				buffer = baos.toByteArray();
				result = Base64.encodeToString(buffer, Base64.DEFAULT);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (baos != null)
				{
					try
					{
						baos.flush();
						baos.close();
					}
					catch(IOException  e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Waits up to 5 * 1000 = 5000 ms to connect; on HTTP 200 it returns the open body stream,
	 * which the caller must close, otherwise it disconnects and returns null.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// 通过输入流获取图片数据
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			return conn.getInputStream();
		conn.disconnect();
		return null;
	}
	
	/**
	 * Inserts without looking for an existing row, so callers must check the key first, as cache()
	 * does through qryCache.
	 */
	private synchronized void saveCache(String url,String content)
	{		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.execSQL("insert into data_cache(url,content) values(?,?)", new Object []{url,content} );
	}

	private synchronized void updateCache(String url,String content)
	{		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.execSQL("update data_cache set content=? where url=?",new Object [] {content,url});
	}
	
	public synchronized String qryCache(String url)
	{
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String result = null;
		final Cursor cursor = db.rawQuery("select content from data_cache where url=?", new String[]{url});
		if(cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			result =cursor.getString(cursor.getColumnIndex("content"));
			Log.e("@@@@", result);
		}
		cursor.close();
		return result;
	}
	
	public boolean hasDownloaded(String magazineid,String userid)
	{
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final Cursor cursor = db.rawQuery("select magazineid from download_info where magazineid=? and userid=?", new String[]{magazineid,userid});
		int rowcounts = cursor.getCount();
		cursor.close();
		return rowcounts>0;
	}
	
	/**
	 * Adds the magazine and user row only when hasDownloaded finds none, so calling it again later
	 * leaves a single row.
	 */
	public void refreshDownloadFlag(String magazineid,String userid)
	{
		if (hasDownloaded(magazineid,userid) == false)
		{
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.execSQL("insert into download_info(magazineid,userid) values(?,?)", new Object []{magazineid,userid} );
		}

	}
}
