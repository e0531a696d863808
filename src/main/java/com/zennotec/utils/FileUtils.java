/*
 * Keeps on-disk caches as single serialized bean objects and offers small file helpers: making
 * directories, saving a stream to a JPEG file, reading a stream into bytes and deleting files.
 * Each cache writer creates the directory, deletes the old file, then writes one bean and closes.
 * Its reader opens the same name and casts the one object back, so a writer and its reader must
 * agree on file name and bean class. The cache methods catch their exceptions, so failure shows as
 * a null result or a missing or partial file.
 */
package com.zennotec.utils;

import com.zennotec.bean.ImageCacheBean;
import com.zennotec.bean.RootRelpyTimeLineDataBean;
import com.zennotec.bean.TimeLineDataBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/***
 * File Util
 */
public class FileUtils {
	
	/**
	 * An empty map writes nothing and leaves any earlier imcaches.ser in place.
	 */
	public static void writeImageCaches(HashMap<String, byte[]> map){
		System.out.println("---------writeImageCaches----------");
		try {
			if(!map.isEmpty()) {
				 long start = System.currentTimeMillis();
				 FileUtils.createDir(Constant.photocacheDir);
				 // The old file is removed first, so a write that stops midway leaves no cache or
				 // a partial one rather than the previous data.
				 FileUtils.delFile(Constant.photocacheDir+"imcaches.ser");
				 FileOutputStream fo = new FileOutputStream(Constant.photocacheDir+"imcaches.ser");    // 创建新的文件
				 ObjectOutputStream dataO = new ObjectOutputStream(fo);  //封装一下
				 ImageCacheBean bean = new ImageCacheBean();
				 bean.setData(map);
				 // Serializing under the map's monitor keeps out other code that also synchronizes
				 // on this map while it is walked.
				 synchronized (map) { dataO.writeObject(bean); }
				 dataO.close();   // 文件记得关闭
				 System.out.println(System.currentTimeMillis()-start);
			}
			
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("---------writeImageCaches----------");
	}
	
	
	/**
	 * Same as writeImageCaches but for imdbcaches.ser, and exceptions other than IOException are
	 * dropped without a trace.
	 */
	public static void writeImageDBCaches(HashMap<String, byte[]> map){
		System.out.println("---------writeImageDBCaches----------");
		try {
			if(!map.isEmpty()) {
				 long start = System.currentTimeMillis();
				 FileUtils.createDir(Constant.photocacheDir);
				 FileUtils.delFile(Constant.photocacheDir+"imdbcaches.ser");
				 FileOutputStream fo = new FileOutputStream(Constant.photocacheDir+"imdbcaches.ser");    // 创建新的文件
				 ObjectOutputStream dataO = new ObjectOutputStream(fo);  //封装一下
				 ImageCacheBean bean = new ImageCacheBean();
				 bean.setData(map);
				 synchronized (map) { dataO.writeObject(bean); }
				 dataO.close();   // 文件记得关闭
				 System.out.println(System.currentTimeMillis()-start);
			}
			
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		System.out.println("---------writeImageDBCaches----------");
	}
	
	/**
	 * Removes both image cache files; a missing file is skipped.
	 */
	public static void deleteImageCache(){
		File file = new File(Constant.photocacheDir+"imdbcaches.ser");
		if (file.exists() && file.isFile()){
			file.delete();
		}
		
		file = new File(Constant.photocacheDir+"imcaches.ser");
		if (file.exists() && file.isFile()){
			file.delete();
		}
	}
	
	/**
	 * The user id is joined directly to the name, e.g. "42" gives photocacheDir +
	 * "42timelines.ser".
	 */
	public static void deleteTimeLinesCache(String USERID){
		File file = new File(Constant.photocacheDir+USERID+"timelines.ser");
		if (file.exists() && file.isFile()){
			file.delete();
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable or holds another class; values are the
	 * JSON strings written by writeRootReplyTimeLines, not JSONObjects.
	 */
	public static HashMap<String, Object> readRootReplyTimeLines(){
		FileUtils.createDir(Constant.photocacheDir);
		HashMap<String, Object> rtn = null;
		try {
			FileInputStream fi = new FileInputStream(Constant.photocacheDir+"rootreplytimelines.ser");
			ObjectInputStream dataI = new ObjectInputStream(fi);
			RootRelpyTimeLineDataBean bean = null;
			
			bean = ((RootRelpyTimeLineDataBean) dataI.readObject());
			rtn = bean!=null?bean.getData():null;
		} catch (Exception e) {
		}
		return rtn;
	}
	
	/**
	 * Every value must be a JSONObject; each is stored as its StringUtils.JsonToString text, since
	 * org.json's JSONObject does not implement Serializable. Null or empty input leaves the old
	 * file.
	 */
	public static void writeRootReplyTimeLines(HashMap<String, Object> data){
		try {
			if (null != data && !data.isEmpty()){
				FileUtils.createDir(Constant.photocacheDir);
				FileUtils.delFile(Constant.photocacheDir+"rootreplytimelines.ser");
				FileOutputStream fo = new FileOutputStream(Constant.photocacheDir+"rootreplytimelines.ser");    // 创建新的文件
				ObjectOutputStream dataO = new ObjectOutputStream(fo);  //封装一下
				RootRelpyTimeLineDataBean bean = new RootRelpyTimeLineDataBean();
				Iterator<String> i = data.keySet().iterator();
				
				HashMap<String, Object> newdata = new HashMap<String, Object>();
				while(i.hasNext()){
					String key = i.next();
					JSONObject json = (JSONObject) data.get(key);
					newdata.put(key, StringUtils.JsonToString(json));
				}
				// The caller's map is emptied here, before the bean is written, so the caller
				// cannot reuse its contents afterwards.
				data.clear();
				bean.setData(newdata);
				dataO.writeObject(bean);
				dataO.close();   // 文件记得关闭
			}
		}catch (FileNotFoundException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes "<USERID>timelines.ser", the mirror of readTimeLines: each row keeps its "one_timeline"
	 * (a JSONObject) as JSON text. An empty list leaves any existing file untouched. Errors are
	 * ignored.
	 */
	public static void writeTimeLines(String USERID, ArrayList<HashMap<String, Object>> data){
		try {
			if (null != data && !data.isEmpty()){
				ArrayList<HashMap<String, Object>> newdata = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < data.size(); i++){
					HashMap<String, Object> row = new HashMap<String, Object>();
					// Only "one_timeline" survives in each row; other keys are dropped. Conversion
					// runs before the old file is deleted, so a row that is not a JSONObject
					// aborts with the old file intact.
					row.put("one_timeline", StringUtils.JsonToString((JSONObject) data.get(i).get("one_timeline")));
					newdata.add(row);
				}
				FileUtils.createDir(Constant.photocacheDir);
				FileUtils.delFile(Constant.photocacheDir+USERID+"timelines.ser");
				FileOutputStream fo = new FileOutputStream(Constant.photocacheDir+USERID+"timelines.ser");
				ObjectOutputStream dataO = new ObjectOutputStream(fo);
				TimeLineDataBean bean = new TimeLineDataBean();
				bean.setData(newdata);
				dataO.writeObject(bean);
				dataO.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null when the file is missing or unreadable; each row's "one_timeline" is a JSON
	 * string, not a JSONObject.
	 */
	public static ArrayList<HashMap<String, Object>> readTimeLines(String USERID){
		FileUtils.createDir(Constant.photocacheDir);
		ArrayList<HashMap<String, Object>> rtn = null;
		try {
			FileInputStream fi = new FileInputStream(Constant.photocacheDir+USERID+"timelines.ser");
			ObjectInputStream dataI = new ObjectInputStream(fi);
			TimeLineDataBean bean = null;
			
			bean = ((TimeLineDataBean) dataI.readObject());
			rtn = bean!=null?bean.getData():null;
		} catch (Exception e) {
		}
		return rtn;
	}
	
	
	/**
	 * Reads back what writeImageDBCaches stored; null when the file is missing or unreadable.
	 */
	public static HashMap<String, byte[]> readDBImageCaches(){
		FileUtils.createDir(Constant.photocacheDir);
		HashMap<String, byte[]> rtn = null;
		try {
			FileInputStream fi = new FileInputStream(Constant.photocacheDir+"imdbcaches.ser");
			ObjectInputStream dataI = new ObjectInputStream(fi);
			ImageCacheBean bean = null;
			
			bean = ((ImageCacheBean) dataI.readObject());
			rtn = bean!=null?bean.getData():null;
		} catch (Exception e) {
		}
		return rtn;
	}
	
	/**
	 * Reads back what writeImageCaches stored; null when the file is missing or unreadable.
	 */
	public static HashMap<String, byte[]> readImageCaches(){
		FileUtils.createDir(Constant.photocacheDir);
		HashMap<String, byte[]> rtn = null;
		try {
			FileInputStream fi = new FileInputStream(Constant.photocacheDir+"imcaches.ser");
			ObjectInputStream dataI = new ObjectInputStream(fi);
			ImageCacheBean bean = null;
			
			bean = ((ImageCacheBean) dataI.readObject());
			rtn = bean!=null?bean.getData():null;
		} catch (Exception e) {
		}
		return rtn;
	}
	
	/**
	 * judge is file exit
	 * @param filename
	 * @return boolean
	 */
	public static boolean isFileExit(String filename){
		File file = new File(filename);
		return file.exists();
	}
	
	/**
	 * 创建目录（已存在时直接返回true）
	 * @param filepath
	 * @return boolean
	 */
	public static boolean createDir(String filepath) {
		File file = new File(filepath);
        // True even when the path is an ordinary file; otherwise mkdirs also creates missing
        // parents and reports whether it succeeded.
        if (file.exists()) {
                return true;
        }else{
        	return file.mkdirs();
        }
	}
	
	/**
	 * 生成临时文件
	 * @param is
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public static String writeTempJPEGFile(InputStream is, String filename) throws IOException {
		// The name is used as given, so a file with the same name is overwritten; the stream is
		// copied in 1024-byte chunks and also closed, so the caller must not reuse it.
		String returnfilename = Constant.phototempDir+filename;
		createDir(Constant.phototempDir);
		FileOutputStream fouts = new FileOutputStream(new File(returnfilename));
		
		byte[] b =new byte[1024];
		int i = 0;
		while ((i = is.read(b)) != -1) {
			fouts.write(b, 0, i);
		}
		fouts.flush();
		fouts.close();
		
		
		is.close();
		
		return returnfilename;
	}
	
	/**
	 * Same as writeTempJPEGFile but into photodownloadDir.
	 */
	public static String writeJPEGFile(InputStream is, String filename) throws IOException {
		createDir(Constant.photodownloadDir);
		String returnfilename = Constant.photodownloadDir+filename;
		FileOutputStream fouts = new FileOutputStream(new File(returnfilename));
		
		byte[] b =new byte[1024];
		int i = 0;
		while ((i = is.read(b)) != -1) {
			fouts.write(b, 0, i);
		}
		fouts.flush();
		fouts.close();
		
		
		is.close();
		
		return returnfilename;
	}
	
	/**
	 * copy steam
	 * @param is
	 * @param bufsiz
	 * @return byte[]
	 * @throws IOException
	 */

	public static byte[] getBytesFromInputStream(InputStream is, int bufsiz)
			throws IOException {
		// bufsiz caps the total size: the ByteBuffer cannot grow, so a longer stream throws
		// BufferOverflowException. With bufsiz 8192 and a 5000-byte stream, total ends at 5000 and
		// content gets exactly 5000 bytes.
		int total = 0;
		byte[] bytes = new byte[4096];
		ByteBuffer bb = ByteBuffer.allocate(bufsiz);

		while (true) {
			int read = is.read(bytes);
			if (read == -1)
				break;
			bb.put(bytes, 0, read);
			total += read;
		}

		byte[] content = new byte[total];
		// flip sets the limit to the bytes written and the position to zero, so get copies from
		// the start.
		bb.flip();
		bb.get(content, 0, total);
		return content;
	}
	
	/**
	 * 删除文件
	 * @param strFileName
	 */
	public static void delFile(String strFileName) {
		// A missing path is a no-op and any failure is silent.
		try {
			File myFile = new File(strFileName);
			if (myFile.exists()) {
				myFile.delete();
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * 删除文件夹下的文件，或删除单个文件
	 * @param filePath
	 */
	public static void delFilesofPath(String filePath) {
		try {
			File myFilePath = new File(filePath);
			
			// For a directory only direct children are deleted; non-empty subdirectories and the
			// directory itself remain, since File.delete removes only files and empty directories.
			if (myFilePath.isDirectory()) {
				// 文件夹
				File exitfiles[] = myFilePath.listFiles(); 
				if(null != exitfiles){
					for(int i = 0;i<exitfiles.length;i++){
						exitfiles[i].delete();
					}
				}
			}else if(myFilePath.isFile()){
				// 文件
				myFilePath.delete();
			} 
		} catch (Exception e) {
		}
	}
}
