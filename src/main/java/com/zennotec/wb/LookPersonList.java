/*
 * Shows one page of the people a user follows, or of that user's followers, fetched from a web API
 * that pages by cursor. onCreate reads the login cookie and the target user from intent extras, or
 * from shared preferences when there are none, and then loads the first page. Each load runs
 * getData in a background AsyncTask and builds a new adapter there. The initial load and the
 * previous/next bars all post what=1 to reflashormoreDataHandler, and that handler attaches the
 * adapter and closes the progress dialog on the main thread. The three static cursor fields carry
 * the paging position: getData writes them from each response and the click listeners read them.
 */
package com.zennotec.wb;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.tools.ZennotecNormalAdapter;
import com.zennotec.utils.HttpUtils;
import com.zennotec.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示关注或被关注列表；if(cursor==0) 是显示第一页；否则是显示其它页
 */
public class LookPersonList extends HttpActivity {

    /**
     * Rebuilt for every page inside doInBackground and attached to the ListView only by
     * reflashormoreDataHandler.
     */
    private ZennotecNormalAdapter adapter;
    /**
     * Rows of the current page; each map holds the keys written by getData, including userid and
     * search_name, which the item click listener reads back.
     */
    private ArrayList<HashMap<String, Object>> data;
    private static String TAG = "NETEASE_LookPersonList";
    private String USERNAME = "";
    private String USERID = "";
    private String screen_name;
    private String type; // 0----->关注列表，1----->被关注列表
    /**
     * Login cookie read from shared preferences and passed with every GET in getData; it is an
     * empty string when none was saved.
     */
    private String logininfo;
    private ProgressDialog progressDialog = null;
    private TextView Text_Myindexame;

    private ImageButton button_prev,button_next;
    private ListView personlistView;
    private LinearLayout text_next,text_prev;

    /**
     * Static, so the paging position is shared by every instance of this screen, and onCreate
     * resets all three. cursor is the offset sent with the request; nextcursor and prevcursor are
     * copied from next_cursor and previous_cursor of the last response.
     */
    private static int cursor = 0; // 第一页光标设置为0
    private static int nextcursor = 0;
    private static int prevcursor = 0;

    private void findViewsById() {
        personlistView = (ListView) findViewById(R.id.selectpersontimeline);
        button_prev = (ImageButton) findViewById(R.id.button_prev);
        button_next = (ImageButton) findViewById(R.id.button_next);

        Text_Myindexame = (TextView) findViewById(R.id.myindex_name);
        text_next = (LinearLayout) findViewById(R.id.text_next);
        text_prev = (LinearLayout) findViewById(R.id.text_prev);

    }

    /**
     * The listeners are set on the LinearLayout containers around the arrows, not on the
     * ImageButtons themselves.
     */
    private void setListener() {
        text_prev.setOnClickListener(button_prev_Listener);
        text_next.setOnClickListener(button_next_Listener);
    }

    private View.OnClickListener button_prev_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (cursor <= 0) { // 检查上一页是否越界
                // The boundary case only sends an errorinfo bundle to the inherited httpHandler;
                // no request is made.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("errorinfo", "列表已到第一页");
                message.setData(bundle);
                httpHandler.sendMessage(message);
            } else {
                // Moves to the offset the server gave as previous. The page label assumes 30 rows
                // a page, so a cursor of 60 shows page 3 (60 / 30 + 1).
                cursor = prevcursor;
                String tips = "正在获取第" + (cursor / 30 + 1) + "页数据...";
                progressDialog = ProgressDialog.show(LookPersonList.this, "",
                        tips, true, true);
                progressDialog.setCancelable(true);
                // The network fetch and adapter construction run off the main thread; only the
                // what=1 message touches the ListView.
                new AsyncTask<String, Integer, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        data = getData();
                        adapter = new ZennotecNormalAdapter(
                                LookPersonList.this,
                                data,
                                R.layout.selectpersontimeline,
                                new String[] { "search_name", "search_text",
                                        "search_imageico", "search_date",
                                        "search_image_url" }, new int[] {
                                        R.id.search_name, R.id.search_text,
                                        R.id.search_imageico, R.id.search_date,
                                        R.id.search_image_url }, personlistView, appdata.getImageCache(), appdata.getImageLoader());
                        // set_textsize is read right after reflashset, so it must run before the
                        // size is applied to the new adapter.
                        reflashset();//调节字体大小
                    	adapter.setTextsize(new Float(set_textsize));
                        Message msg = new Message();
                        msg.what = 1;
                        reflashormoreDataHandler.sendMessage(msg);
                        return null;
                    }

                }.execute("");
            }
        }
    };

    private View.OnClickListener button_next_Listener = new View.OnClickListener() {
        public void onClick(View v) {
            // A nextcursor of 0 or less, taken from the last response, means there is no further
            // page.
            if (nextcursor <= 0) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("errorinfo", "列表已到最后一页");
                message.setData(bundle);
                httpHandler.sendMessage(message);
            } else {
                cursor = nextcursor;
                String tips = "正在获取第" + (cursor / 30 + 1) + "页数据...";
                progressDialog = ProgressDialog.show(LookPersonList.this, "",
                        tips, true, true);

                progressDialog.setCancelable(true);
                new AsyncTask<String, Integer, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        Message msg = new Message();
                        data = getData();
                        // getData returns null only when the response body is empty. what=2 then
                        // closes the dialog and shows the last-page toast, and the current list
                        // stays in place.
                        if (data == null) {
                            msg.what = 2;
                            reflashormoreDataHandler.sendMessage(msg);
                        } else {
                            adapter = new ZennotecNormalAdapter(
                                    LookPersonList.this,
                                    data,
                                    R.layout.selectpersontimeline,
                                    new String[] { "search_name",
                                            "search_text", "search_imageico",
                                            "search_date", "search_image_url" },
                                    new int[] { R.id.search_name,
                                            R.id.search_text,
                                            R.id.search_imageico,
                                            R.id.search_date,
                                            R.id.search_image_url },
                                    personlistView, appdata.getImageCache(), appdata
                                            .getImageLoader());
                            reflashset();//调节字体大小
                        	adapter.setTextsize(new Float(set_textsize));
                            msg.what = 1;
                            reflashormoreDataHandler.sendMessage(msg);
                        }
                        return null;
                    }
                }.execute("");
            }
        }
    };


    /**
     * Created while the activity is constructed, so it is bound to the main looper and
     * handleMessage runs on the UI thread. what=1 attaches the adapter built in the background,
     * what=2 reports that no further page came back, and other codes are ignored.
     */
    Handler reflashormoreDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    personlistView.setAdapter(adapter);
                    // The dialog may already be gone, because the user cancelled it or getData
                    // dismissed it on an error.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 2: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                    }
                    Toast.makeText(LookPersonList.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * This hook is called whenever the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear some memory
        if (data != null) {
            Log.i(TAG, "data.size=" + data.size());
            Log.i(TAG, "data is clear()");
            data.clear();
            data = null;
        }

        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectperson);
        cursor = nextcursor = prevcursor = 0; // each list opens on its first page
        // read login info
        SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
        logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
        Bundle bundle = this.getIntent().getExtras();
        // With no extras the screen shows the logged-in user's followers (type 1), takes the name
        // and id from shared preferences, and cancels the notification posted under the id
        // R.drawable.gz.
        if (bundle == null) {// 点击通知时的处理：
            screen_name = share.getString(StringUtils.SHARE_LOGIN_SCREEN_NAME, "");
            USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "") + "的被关注";
            USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
            type = "1";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.drawable.gz);

        } else {// 点击其他地方的处理：
            // The extras must carry screen_name, type, username and userid; any type other than
            // "0" is treated as the followers list.
            screen_name = bundle.getString("screen_name");
            type = bundle.getString("type");
            USERNAME = bundle.getString("username");
            USERID = bundle.getString("userid");
            if ("0".equals(type)) {
                USERNAME = USERNAME + "的关注";
            } else {
                USERNAME = USERNAME + "的被关注";
            }
        }
        findViewsById();

        Text_Myindexame.setText(USERNAME);

        // Tapping a row opens IndexUserInfo for that person and finishes this list, so going back
        // does not return here.
        personlistView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) arg0
                                .getAdapter().getItem(arg2);
                        // Concatenating with an empty string turns a missing key into the text
                        // "null" rather than a null reference.
                        String userid = "" + map.get("userid");
                        String username = "" + map.get("search_name");

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        intent.setClass(LookPersonList.this, IndexUserInfo.class);
                        bundle.putString("userid", userid);
                        bundle.putString("username", username);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();

                    }
                });
        registerForContextMenu(personlistView);

        setListener();
        String tips = "正在获取数据...";
        progressDialog = ProgressDialog.show(LookPersonList.this, "", tips,
                true, true);
        progressDialog.setCancelable(true);
        // First-page load; cursor is 0 here because of the reset above.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                data = getData();
                adapter = new ZennotecNormalAdapter(
                        LookPersonList.this,
                        data,
                        R.layout.selectpersontimeline,
                        new String[] { "search_name", "search_text",
                                "search_imageico", "search_date",
                                "search_image_url" }, new int[] {
                        R.id.search_name, R.id.search_text,
                        R.id.search_imageico, R.id.search_date,
                        R.id.search_image_url }, personlistView, appdata.getImageCache(), appdata.getImageLoader());
                reflashset();//调节字体大小
            	adapter.setTextsize(new Float(set_textsize));
                Message msg = new Message();
                msg.what = 1;
                reflashormoreDataHandler.sendMessage(msg);
                return null;
            }

        }.execute("");

    }

    /**
     * 取数据,一页为30条记录
     *
     * @return
     */
    private ArrayList<HashMap<String, Object>> getData() {


        // The app-wide refresh flag is false while the request runs and is set back to true on
        // both the success path and the exception path.
        appdata.setDataRefresh(false);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        JSONArray jsonArray = null;
        JSONObject jsonObj;
        HashMap<String, Object> map;
        String url;


        try {

            // USERID is URL-encoded before it goes into the query string; String.valueOf turns a
            // null id into "null".
            String userid = URLEncoder.encode(String.valueOf(USERID), "UTF-8");
            // Type "0" selects the follow list endpoint and anything else the followers endpoint;
            // both take the user id and the current cursor offset.
            if ("0".equals(type)) {
                url = "https://t.weibo-app.example/api/iphone/followlist.php?id=" + userid + "&cursor="
                        + cursor;
            } else {
                url = "https://t.weibo-app.example/api/iphone/followerslist.php?id=" + userid + "&cursor=" + cursor;
            }

            String str = HttpUtils.getResponseFromGetUrl(url, logininfo, null);
            // Only an empty body returns null. A parse or network exception instead goes to the
            // catch block, and the rows collected so far are returned.
            if (str.equals("")) {
                return null;
            }
            jsonObj = new JSONObject(str);

            // The paging cursors are updated before the users array is read, so they change even
            // if parsing fails later.
            nextcursor = jsonObj.getInt("next_cursor");
            prevcursor = jsonObj.getInt("previous_cursor");
            jsonArray = jsonObj.getJSONArray("users");

            for (int i = 0; (jsonArray != null && i < jsonArray.length()); i++) {
                JSONObject one_timeline = jsonArray.getJSONObject(i);

                map = new HashMap<String, Object>();
                map.put("userid", one_timeline.getString("id"));
                map.put("search_name", one_timeline.getString("name"));
                map.put("search_text", "");

                // A missing or null relation flag counts as false.
                boolean following = false;
                boolean followed_by = false;
                if (!one_timeline.isNull("following")) {
                    following = one_timeline.getBoolean("following");
                }
                if (!one_timeline.isNull("followed_by")) {
                    followed_by = one_timeline.getBoolean("followed_by");
                }
                String search_date = "";
                // A mutual follow gets the towfollow icon, one-way following gets the following
                // icon, and people the viewer does not follow get an empty string.
                if (following) {
                    if (followed_by) {
                        // 互相关注
                        map.put("search_imageico", R.drawable.towfollow);
                    } else{
                        map.put("search_imageico", R.drawable.following);
                    }
                } else {
                    map.put("search_imageico", "");
                }
                map.put("search_date", search_date);
                // 显示用户头像
                String img = StringUtils.PROFILE_IMG_URLSUFFIX
                        + one_timeline.get("profile_image_url");

                // Avatar lookup order: a missing or empty URL gives the default drawable.
                // Otherwise the bytes come from the app's image data map, then from the image
                // cache, both keyed by getRealImgUrl(img). As a last resort the URL string itself
                // is stored for the adapter to load.
                if (one_timeline.get("profile_image_url") == null
                        || "".equals(""
                        + one_timeline.get("profile_image_url"))) {
                    map.put("search_image_url", (R.drawable.defaultimage));
                } else {
                    byte[] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(img));
                    if (imagedata != null) {
                        map.put("search_image_url", imagedata);
                    } else {

                        byte[] cachedimage = appdata.getImageCache().get(StringUtils.getRealImgUrl(img));
                        if (cachedimage != null) {
                            map.put("search_image_url", cachedimage);
                        } else {
                            map.put("search_image_url", img);//显示默认图片然后通过url加载
                        }

                    }
                }

                // The whole user object is also kept as text under the key all.
                map.put("all", "" + one_timeline.toString());
                list.add(map);
            }

        } catch (Exception e) {
            // After closing the progress dialog, the error goes to the inherited httpHandler as an
            // errorinfo bundle.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            appdata.setDataRefresh(true);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("errorinfo", "连接服务器失败");
            message.setData(bundle);
            httpHandler.sendMessage(message);
        }
        appdata.setDataRefresh(true);
        return list;

    }

}
