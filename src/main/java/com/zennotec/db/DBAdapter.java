/*
 * Keeps a per-user timeline cache and a profile-image cache in one SQLite database, through a
 * private SQLiteOpenHelper. Timeline rows hold a user key, a microblog id and the status JSON as
 * text. Image rows hold an id, an image URL and the image bytes. A caller builds the adapter,
 * calls open() to get the writable database, uses the query and write methods, then calls close().
 * Every method that touches db fails until open() has run. Methods that return a Cursor leave
 * closing it to the caller, while helpers such as getTimeLineNum and getXUserImage close their
 * own.
 */
package com.zennotec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennotec.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DBAdapter { 
     
    public static final String DBN_TIMELINE = "db_timeline"; 	//消息
    public static final String DBN_XUSER = "db_user";			//user头像
 
    /**
     * Raising DATABASE_VERSION triggers onUpgrade, which drops both tables and everything cached
     * in them.
     */
    private static final String DATABASE_NAME = "qdwb.db"; 
    private static final int DATABASE_VERSION = 2; 
     
     
    private final Context context;  
     
    private DatabaseHelper DBHelper; 
    private SQLiteDatabase db; 
     
    public DBAdapter(Context ctx)  
    {  
        this.context = ctx;  
        // Creating the helper does not open or create the file; that happens in open().
        DBHelper = new DatabaseHelper(context);  
    }  
            
    private static class DatabaseHelper extends SQLiteOpenHelper  
    {  
        DatabaseHelper(Context context)  
        {  
            super(context, DATABASE_NAME, null, DATABASE_VERSION);  
        }  
      
        @Override 
        public void onCreate(SQLiteDatabase db)  
        {  
        	// autoid grows with each insert, so ordering by it gives insertion order. The timeline
        	// column keeps the whole status as JSON text, which updateOneTimelinebyColumn parses
        	// and rewrites.
        	db.execSQL("CREATE TABLE IF NOT EXISTS " + DBN_TIMELINE + //消息
                    "(autoid integer primary key autoincrement," +  
                    "user text not null," +  
                    "microblogid text not null," +  
                    "timeline text not null" +  
                    ");");  
        	// id and profile_image_url are nullable and lookups go by either one;
        	// data_profile_image_url may stay NULL until image bytes are stored.
        	db.execSQL("CREATE TABLE IF NOT EXISTS " + DBN_XUSER + //user头像
                    "(autoid integer primary key autoincrement," +  
                    "id text," +  
                    "profile_image_url text," +  
                    "data_profile_image_url blob" +  
                    ");");  
        } 

        @Override 
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
        {
        	
        	// Drops every cached row, including a table named db_Xuser, then recreates the current
        	// schema, so an upgrade clears the cache rather than migrating it.
        	db.execSQL("DROP TABLE IF EXISTS " + DBN_TIMELINE); 
        	db.execSQL("DROP TABLE IF EXISTS " + DBN_XUSER);
        	db.execSQL("DROP TABLE IF EXISTS " + "db_Xuser");
        	onCreate(db);  
        }  
    } 
     
    //---opens the database---  
    public DBAdapter open() throws SQLException  
    {  
        // getWritableDatabase creates or upgrades the file on first use and throws if the database
        // cannot be opened.
        db = DBHelper.getWritableDatabase();  
        return this;  
    }  
 
    //---closes the database---   
    public void close()  
    {  
        // Closes the helper's database while db still refers to it, so later calls fail until
        // open() runs again.
        DBHelper.close();  
    }  
     
    /**
     * 插入一条时间线
     */
    public long insertTimeline(String _USER, String _MICROBLOGID, String _TIMELINE) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("user", _USER);
        initialValues.put("microblogid", _MICROBLOGID);
        initialValues.put("timeline", _TIMELINE);
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(DBN_TIMELINE, null, initialValues);
    }

    /**
     * 删除用户所有时间线
     */
    public boolean deleteAllTimeLineByUserid(String _USER) {
        // String.valueOf turns a null argument into the text "null", so a null user matches rows
        // stored under that text and never SQL NULL. Returns true only if at least one row was
        // removed.
        return db.delete(DBN_TIMELINE, "user=?", new String[] {String.valueOf(_USER)}) > 0;
    }
    
    /**
     * 根据用户ID 获得时间线
     */
    public Cursor getAllTimelines(String USERID) {
    	// Newest first by autoid; the caller must close the cursor.
    	Cursor cursor = db.rawQuery("SELECT * FROM db_timeline WHERE user = ? ORDER  BY  autoid DESC ", new String[] {String.valueOf(USERID)});
 		return cursor;

    }
    
/**
 * 获取所有时间线
 * @return
 */
  public Cursor getAllTimelines()  
    { 
          // Unlike the overload above, this spans every user's rows.
          return db.query(DBN_TIMELINE, new String[] {  
          		"autoid",  
          		"user", 
          		"microblogid",
          		"timeline"  
          		}, null, null, null, null, "autoid desc");  
    } 

  /**
   * 获取最新ID号 
   * @param owner
   * @return
   */
  public String getmax_idforTimeline(String owner){
	 String rst = "";
	 Cursor cursor = getAllTimelines(owner);
	 // The cursor is newest first, so this reads the microblog id of the most recently inserted
	 // row for owner. An owner with no rows yields an empty string.
	 if (cursor.moveToFirst()) {
			 rst = cursor.getString( cursor.getColumnIndex( "microblogid" ) );
	 }
	 cursor.close();
	 return rst;
  }
  
  /**
   * 获得最后刷新ID
   * @param owner
   * @return
   */
  public String getsince_idforTimeline(String owner){
	 String rst = "";
	 // getAllTimelinesbyDesc also sorts by autoid descending, so this reads the first row of the
	 // same order that getmax_idforTimeline uses.
	 Cursor cursor = getAllTimelinesbyDesc(owner);
	 if (cursor.moveToFirst()) {
			 rst = cursor.getString( cursor.getColumnIndex( "microblogid" ) );
	 }
	 cursor.close();
	 return rst;
  }
  
  /**
   * 获得用户SQL所有数量
   * @param owner 用户名称
   * @return
   */
  public int getTimeLineNum(String owner){
	  // Counts by running the full select for owner and reading its row count.
	  Cursor cursor = getAllTimelines(owner);
	  int num = cursor.getCount();
	  cursor.close();
	  return num;
  }

  /**
   * 刪除用戶時間線 從最舊一條 開始刪除計數
   * @param USERID 用戶名
   * @param deletenum 刪除數量
   * @return
   */
  public boolean deleteTimeLineLastN(String USERID,int deletenum){
      if (deletenum > 0){
	      // Ascending autoid puts the oldest rows first. Example: owner has 5 rows and deletenum
	      // is 8, so the count clamps deletenum to 5 and all five autoids are collected.
	      Cursor cursor = db.rawQuery("SELECT * FROM db_timeline WHERE user = ? ORDER  BY  autoid ASC ", new String[] {String.valueOf(USERID)});
	      List <String>idlist = new ArrayList<String>();
	      if (cursor.moveToFirst()) {
	      	 int hasnum = cursor.getCount();
	      	 if (deletenum > hasnum){
	      		deletenum = hasnum;
	      	 }
	      	 for (int i =0 ;i<deletenum ;i++){
		    	 int id = cursor.getInt(cursor.getColumnIndex("autoid"));
		    	 idlist.add(""+id);
		    	 cursor.moveToNext();
	      	 }
	       } 
	      // All ids are collected and the cursor is closed before any delete runs, so no row is
	      // removed while the cursor is still reading.
	      cursor.close();
	      for (int i =0 ;i<idlist.size();i++){
	         String id = idlist.get(i);
	         this.deleteTimeline(id);
	      }
      }
      // Returns true whatever was deleted, including when deletenum is zero or negative and
      // nothing runs.
      return true;
  }
  
  
  public Cursor getAllTimelinesbyDesc(String owner)  
  { 
        // Same rows and order as getAllTimelines(owner), limited to the four listed columns.
        return db.query(DBN_TIMELINE, new String[] {  
        		"autoid",  
        		"user", 
        		"microblogid",
        		"timeline"  
        		}, "user=?", new String[] {String.valueOf(owner)}, null, null, "autoid desc");  
  } 

  
  
    
    /**
     * 更新timeline状态
     * @param _USER 用户
     * @param mcroblogid 状态ID
     * @param column 更新字段
     * @param _value 更新值
     * @return
     * @throws Exception
     */
    public String updateOneTimelinebyColumn(String _USER,String mcroblogid,String column,Object _value) throws Exception 
   {
    	// Stays "0" when no row matches the user and microblog id.
    	String rst = "0";
    	Cursor	cursor = getTimelineByMicroblogId(_USER,mcroblogid);
        Log.i("DBAdapter-updateOneTimelinebyColumn:cursor---", ""+cursor);
    	// If several rows share the same user and microblog id, only the first one returned is
    	// changed.
    	if (cursor.moveToFirst()) {
		    String timeline = cursor.getString(cursor.getColumnIndex("timeline"));
		    long autoid = cursor.getLong(cursor.getColumnIndex("autoid"));
		    JSONObject jsonobject = StringUtils.StringToJson(timeline);
		    // put replaces any value already under column, and the whole JSON text is then written
		    // back by autoid.
		    jsonobject.put(column, _value);
		    this.updateTimeline(autoid, ""+jsonobject);
		    // Throws a JSONException if the stored JSON has no "id" key, and by then the row has
		    // already been updated.
		    rst = jsonobject.getString("id");
    	}
    	if (cursor!=null){
    		 cursor.close();
    		 Log.i("DBAdapter-updateOneTimelinebyColumn:cursor---", "is closed");
    	}else{
    		 Log.i("DBAdapter-updateOneTimelinebyColumn:cursor---", "is  null");
    	}
    		    
    	return rst;
    }
    
    // update a timeline
    public boolean updateTimeline(long ID, String timeline) {
   	 ContentValues initialValues = new ContentValues();
        initialValues.put( "timeline", timeline );
        // Returns true when a row with this autoid existed and was rewritten.
        return db.update(DBN_TIMELINE, initialValues, "autoid=" + ID, null) > 0;
   }
    
    
    public boolean deleteTimeline( String ID ) {
        return db.delete(DBN_TIMELINE, "autoid=?", new String[] {String.valueOf(ID)}) > 0;
   }
    
    
/**
 * 删除指定MSGID timeline
 * @param mcroblogid
 * @return
 */
	public boolean deleteTimelineByMicroblogId(String mcroblogid) {
    	 // Not limited to one user: every row carrying this microblog id is deleted.
    	 return db.delete(DBN_TIMELINE, "microblogid = ?", new String[] {String.valueOf(mcroblogid)}) > 0;
    }
	
	
/**
 * 按用戶查找所有timeline中指定的 MSGID 
 * @param USERID
 * @param mcroblogid
 * @return
 */
public Cursor getTimelineByMicroblogId(String USERID,String mcroblogid) {
	Cursor cursor = db.rawQuery("SELECT * FROM db_timeline WHERE microblogid = ? AND user = ?", new String[] {String.valueOf(mcroblogid), String.valueOf(USERID)});
	return cursor;
}
    
    
    
    /**
     * Find xuser data by url
     * @param _IMAGEURL
     * @return
     */
     public Cursor getXUserData(String _IMAGEURL) {
    	Cursor cursor = getOneXUser(_IMAGEURL); 
     	return cursor;
    }
     
    /**
     * True when any row has this id, whether or not its image bytes are stored.
     */
    public boolean isExitXUserImage(String _ID){
    	Cursor cursor = getOneXUserbyID(_ID);
    	boolean rst = false;
    	if (cursor!=null)
    	{
    	   rst = cursor.moveToFirst();
    	   cursor.close();
    	}
        return rst;
    }
    
    //保存USER头像
    public long insertOrUpdateXUser(String _ID,String _IMAGEURL, byte[] _IMAGEDATA) {
        long l = 0;
    	// When the id exists but no bytes are given, nothing is written and 0 is returned, so a
    	// stored image is never overwritten with NULL.
    	if (isExitXUserImage(_ID)){//更新SQL头像数据
            if (_IMAGEDATA==null){
            	l = 0;
            }else{
	            ContentValues initialValues = new ContentValues(); 
	            initialValues.put("profile_image_url",_IMAGEURL);
	            initialValues.put("data_profile_image_url",_IMAGEDATA);	
	            // This branch returns the number of rows updated, while the insert branch returns
	            // a row id or -1. Either way, a value of zero or below means nothing was written.
	            l = db.update(DBN_XUSER, initialValues, "id=?", new String[] {String.valueOf(_ID)});
            }
        	
        }else{//新增SQL头像数据
        	ContentValues initialValues = new ContentValues(); 
        	
        	initialValues.put("id", _ID);
        	initialValues.put("profile_image_url",_IMAGEURL);
	        initialValues.put("data_profile_image_url",_IMAGEDATA);	
	        // A new row may carry null bytes; such rows are what getAllImageUrlWithoutData
	        // returns.
	        l = db.insert(DBN_XUSER, null, initialValues);
        }

        return l;

    } 

    

    //从SQL中获取用户头像
    public byte[] getXUserImage(String _IMAGEURL) {
    	byte[] imagedata = null;
    	 Cursor cursor = this.getOneXUser(_IMAGEURL);
    	 if (cursor!=null)
    	 {
    	    // If several rows share the URL, the first row's bytes are used. The result is null
    	    // when none match.
    	    if (cursor.moveToFirst())
    	    {	
    	    	 imagedata = cursor.getBlob(cursor.getColumnIndex("data_profile_image_url"));
    	    }
    	    cursor.close();
    	 }
        	
        return imagedata;
    }
    

    public Cursor getOneXUser(String _IMAGEURL) {
    	Cursor cursor = db.rawQuery("SELECT * FROM db_user WHERE profile_image_url = ?", new String[] {String.valueOf(_IMAGEURL)});
     	return cursor;
    	
     }

    /**
     * 通过ID查IMAGE
     * @param _ID
     * @return
     */
    public Cursor getOneXUserbyID(String _ID) {
    	Cursor cursor = db.rawQuery("SELECT * FROM db_user WHERE id = ?", new String[] {String.valueOf(_ID)});
     	return cursor;
    	
     }
    
    public Cursor getAllXUsers()  
    { 
          // The id column is not selected.
          return db.query(DBN_XUSER, new String[] {  
          		"autoid",  
          		"profile_image_url",  
          		"data_profile_image_url"
          		}, null, null, null, null, "autoid desc");  
    } 
    
    public Cursor getAllImageUrlWithoutData(){
    	Cursor cursor = db.rawQuery("SELECT * FROM db_user WHERE data_profile_image_url is null ", null);
     	return cursor;
    }
    
    public HashMap<String, byte[]> getAllImages(){
    	Cursor cursor = db.rawQuery("SELECT * FROM db_user WHERE data_profile_image_url is not null ", null);
    	HashMap<String,byte[]> imagesdata = new HashMap<String,byte[]>(); 
    	if (cursor.moveToFirst()) { 
 		   do{
 			   // Keys are image URLs, so when two rows share a URL the row read later replaces the
 			   // earlier one in the map.
 			   imagesdata.put(cursor.getString(cursor.getColumnIndex("profile_image_url")), cursor.getBlob(cursor.getColumnIndex("data_profile_image_url")));
 		   }while(cursor.moveToNext());
 		}
    	cursor.close();
        return imagesdata;
    }
    

}
