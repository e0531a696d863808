/*
 * Shows a list of posts published near the user's location, fetched page by page from a remote
 * location timeline, with a refresh row at the top and a "more" button at the bottom. onCreate
 * builds the views and the adapter, then starts DataThreadHandler on a background thread. That
 * thread works out the coordinates, loads the first page into data and posts message 5 or 8 to
 * reflashormoreDataHandler, which attaches the adapter or shows the empty notice. A long press on
 * a row copies that post's fields into the orgn_*, clickindex and one_timeline fields and expands
 * the row's button group. The reply, retweet, favorite and profile listeners then read those
 * fields, so a row must be long-pressed before any of them runs.
 */
package com.zennotec.wb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotec.location.GeoProvider;
import com.zennotec.tools.ZennotecDBAdapter;
import com.zennotec.utils.FileUtils;
import com.zennotec.utils.NeteaseJson;
import com.zennotec.utils.STimeUtils;
import com.zennotec.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members used here but not declared in this class, such as appdata, httpHandler,
 * mNotificationManager, the MENU_* ids, the top-bar listeners and the multi-argument
 * getData/getMoreData overloads, are inherited from IndexHttpActivity.
 */
public class NearbyList extends IndexHttpActivity {
    /**
     * Dialog ids passed to showDialog and mapped to a builder in onCreateDialog.
     */
    private static final int DIALOG_LOGOUT = 1;

    private static final int DIALOG_EXIT = 2;

    /**
     * Action buttons inside a row's button group. setVisible looks them up again on each
     * expansion, so they always belong to the most recently expanded row.
     */
    private Button button1, button2, button3, button4, button5;
    private ImageButton button_post, button_transferme, button_myindex, button_nearby,
            button_userinfo, button_moretimeline, button_list_map_switch;

    private LinearLayout reflashLayout, loadingLayout;

    private Button textFooter;

    private TextView textHeader, no_contents_info;

    private TextView Text_MyLocation, Text_MyName;

    private ImageView favoritesimg, dofavoritesimg, retweetimg;

    private ZennotecDBAdapter adapter;

    private ArrayList<HashMap<String, Object>> data;

    private ListView listView;

    private SensorManager sensorMgr;

    private float x, y, z;

    /**
     * Full JSON of the long-pressed post. button4 reads the author id from it and button5 passes
     * it on as text.
     */
    private JSONObject one_timeline;

    /**
     * The orgn_* values are copied from the long-pressed row's map. since_id is copied from mymap
     * by getIDFromMap and used as the cursor for the "more" request.
     */
    private String orgn_text, orgn_name, orgn_id, orgn_userid, orgn_imgurl,
            orgn_timeline, orgn_indexid, since_id;

    private boolean orgn_rootreply;

    private Cursor cursor;

    private long starttime = 0;

    private ArrayList<HashMap<String, Object>> newlist = null;

    private int reflashsize = 0;

    /**
     * Favorite and retweet state of the selected row. The click listeners flip these before the
     * request goes out, and the worker thread flips them back if the request fails.
     */
    private boolean selectedFavority = false, isretweet = false;

    /**
     * logininfo is the login cookie read from shared preferences and sent as the Cookie header.
     * retweetcount is the selected post's count before any toggle.
     */
    private String logininfo, replytype, retweetcount = "0";

    private View currentbuttongrouplayout = null;

    private ArrayList<HashMap<String, Object>> ordata = null;

    private ProgressBar progressBar;

    private ProgressDialog progressDialog = null;

    /**
     * count is the page size for a refresh and morecount the page size for the footer. clickindex
     * is the long-pressed list position; the header row takes position 0, so the matching data
     * index is clickindex - 1.
     */
    private int count = 30, clickindex = 0, morecount = 10, doubleclickitem = -1;

    /**
     * Position and view of the row whose button group is open. A position of -1 means no row is
     * expanded.
     */
    private int mLastPosition = -1;

    private View mLastView = null;

    private String USERID = "";

    private String USERNAME = "";

    /**
     * 500 lies outside the valid latitude range and marks "no location yet". Every network load
     * and the geocoding step are skipped while either coordinate still holds it.
     */
    private double latitude = 500, longitude = 500;

    /**
     * Stays -1 unless DataThreadHandler takes a cell id from the geo provider.
     */
    private int cell_id = -1;

    /**
     * Cursor for the refresh request, taken from mymap's max_id key after each successful load.
     */
    private String nearby_max_id = "";

    /**
     * Passed to getData. It stays true for the initial load, and the refresh listener clears it
     * before its first request.
     */
    private boolean firsttime = true;

    /**
     * Set from the launch extras. When true, the back key finishes the activity instead of asking
     * to exit, and the initial load uses the supplied coordinates.
     */
    private boolean fromMessageDetails = false;

    private static String TAG = "NETEASE_Index";

    /**
     * Only obtained when the activity starts without extras. Otherwise the coordinates come from
     * the bundle and no listeners are registered.
     */
    private GeoProvider geo = null;

    /**
     * Hides the list/map switch button. SwitchThread posts here six seconds after the button is
     * shown.
     */
    private Handler switchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 地址/地图 切换
            button_list_map_switch.setVisibility(View.GONE);
        }
    };

    /**
     * Opens the compose screen as a reply (replytype "0") to the selected post, after collapsing
     * the open row.
     */
    private View.OnClickListener button1_listener = new View.OnClickListener() {
        public void onClick(View v) {
            setGone(mLastView);
            mLastPosition = -1;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setClass(NearbyList.this, PostMessage.class);
            replytype = "0";
            bundle.putBoolean("rootreply", orgn_rootreply);
            bundle.putString("replytype", replytype);
            bundle.putString("orgn_text", orgn_text);
            bundle.putString("orgn_name", orgn_name);
            bundle.putString("orgn_id", orgn_id);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Toggles the retweet of the selected post. The icon changes at once, and the request runs on
     * a worker thread.
     */
    private View.OnClickListener button2_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Posts whose author id equals the logged-in USERID cannot be retweeted, so only a
            // toast is shown.
            if (USERID.equals(orgn_userid)) {
                setGone(mLastView);
                mLastPosition = -1;
                Toast.makeText(NearbyList.this, "不能转发自己的微博", Toast.LENGTH_SHORT).show();
            } else {
                // The flag and the row map's retweet marker change before the request. The failure
                // path below restores both through message 6.
                isretweet = !isretweet;
                setGone(mLastView);
                mLastPosition = -1;
                setretweet(mLastView);
                adapter.notifyDataSetChanged();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Message msg = new Message();
                        msg.what = 6;
                        try {
                            String url = "https://api.t.163.com/statuses/";
                            HttpUriRequest request = null;
                            // isretweet already holds the new state, so false means undoing a
                            // retweet, sent as DELETE to the destroy endpoint, and true sends POST
                            // to the retweet endpoint.
                            if (!isretweet) {
                                url += "destroy/" + orgn_id + ".json";
                                request = new HttpDelete(url);
                            } else {
                                url += "retweet/" + orgn_id + ".json";
                                request = new HttpPost(url);
                            }
                            request.addHeader("Cookie", logininfo);
                            DefaultHttpClient httpclient = new DefaultHttpClient();
                            HttpResponse httpResponse = httpclient
                                    .execute(request);
                            Log.v("Index-button2click", url);
                            Log.v("Index-button2click", "code:"
                                    + httpResponse.getStatusLine()
                                    .getStatusCode());
                            // On HTTP 200 the row at clickindex - 1 is updated. The count is
                            // derived from the pre-toggle value: retweetcount "3" with isretweet
                            // true gives 4. Undoing with "0" gives -1, which the rcount >= 0 check
                            // keeps out of the row.
                            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                NeteaseJson.updateColumn(data, clickindex - 1,
                                        "is_retweet_by_user", new Boolean(isretweet));
                                int rcount = new Integer(retweetcount) + (isretweet ? 1 : -1);
                                if (rcount >= 0) {
                                    NeteaseJson.updateColumn(data, clickindex - 1,
                                            "retweet_count", rcount);
                                }
                            } else {
                                // Any status other than 200, or any exception, restores the flag
                                // and asks the UI thread (message 6) to redraw the icon and show a
                                // failure toast.
                                isretweet = !isretweet;
                                reflashormoreDataHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            isretweet = !isretweet;
                            reflashormoreDataHandler.sendMessage(msg);
                        }
                    };
                };
                thread.start();
            }
        }
    };

    /**
     * Toggles the favorite state of the selected post in the same optimistic way as the retweet
     * button, using message 7 on failure.
     */
    private View.OnClickListener button3_listener = new View.OnClickListener() {
        public void onClick(View v) {
            setGone(mLastView);
            mLastPosition = -1;
            selectedFavority = !selectedFavority;
            setFavority(mLastView);
            adapter.notifyDataSetChanged();
            Thread thread = new Thread() {
                private String tips = "";

                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 7;
                    try {
                        Log.i("------button3", "1");
                        tips = "收藏";
                        String url = "https://api.t.163.com/favorites";
                        Log.i("------button3", "2" + selectedFavority);
                        // selectedFavority is already flipped, so false means remove and true
                        // means create. tips names the attempted action so the failure toast can
                        // say which one failed.
                        if (!selectedFavority) {
                            url += "/destroy/" + orgn_id + ".json";
                            tips = "取消收藏";
                        } else {
                            url += "/create/" + orgn_id + ".json";
                            tips = "收藏";
                        }
                        // The bundle is attached before the request so that message 7 carries the
                        // action text in both failure paths.
                        Bundle bundle = new Bundle();
                        bundle.putString("tips", tips);
                        msg.setData(bundle);
                        HttpPost httpRequest = new HttpPost(url);
                        httpRequest.addHeader("Cookie", logininfo);
                        DefaultHttpClient httpclient = new DefaultHttpClient();
                        HttpResponse httpResponse = httpclient
                                .execute(httpRequest);
                        Log.i("------button3", "3" + selectedFavority);
                        // Only a 200 response writes the new favorited value into the row at
                        // clickindex - 1.
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            Log.i("------button3", "4" + selectedFavority);
                            Log.i("------button3", "5" + selectedFavority);
                            Log.i("------button3", "6" + selectedFavority);
                            NeteaseJson.updateColumn(data, clickindex - 1,
                                    "favorited", new Boolean(selectedFavority));
                            Log.i("------button3", "7" + selectedFavority);
                        } else {
                            selectedFavority = !selectedFavority;
                            reflashormoreDataHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        selectedFavority = !selectedFavority;
                        reflashormoreDataHandler.sendMessage(msg);
                    }
                };
            };
            thread.start();
        }
    };

    /**
     * Opens the author's profile using the user id from the selected post's JSON. A JSONException,
     * for example a missing "user" object, shows a toast instead.
     */
    private View.OnClickListener button4_listener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                setGone(mLastView);
                mLastPosition = -1;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setClass(NearbyList.this, IndexUserInfo.class);
                bundle.putString("userid", one_timeline.getJSONObject("user")
                        .getString("id"));
                Log.d("userid", "index userid is "
                        + one_timeline.getJSONObject("user").getString("id"));
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (JSONException e) {
                Toast.makeText(NearbyList.this, "获取用户信息异常", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Opens the detail screen for the selected post, passing the cookie, picture URL, the post
     * JSON as text and its index in data.
     */
    private View.OnClickListener button5_listener = new View.OnClickListener() {
        public void onClick(View v) {
            setGone(mLastView);
            mLastPosition = -1;
            Intent intent = new Intent();
            intent.setClass(NearbyList.this, MessageDetails.class);
            Bundle bundle = new Bundle();
            bundle.putString("Logininfo", logininfo);
            bundle.putString("imgurl", orgn_imgurl);
            bundle.putString("one_timeline", one_timeline + "");
            bundle.putString("timeline_index", orgn_indexid);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    // 查看更多处理按钮
    private View.OnClickListener buttonFooterListener = new View.OnClickListener() {
        // Shows a loading label and disables the footer, so a second tap cannot start another
        // request while one is running.
        public void onClick(View v) {
            textFooter.setText("正在获取数据...");
            textFooter.setEnabled(false);
            // The network call runs in doInBackground. New rows are kept in newdata and only added
            // to data in onPostExecute.
            AsyncTask<String, Integer, String> getmoredata = new AsyncTask<String, Integer, String>() {
                long starttime = System.currentTimeMillis();
                ArrayList<HashMap<String, Object>> newdata;

                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    Log.i("buttonFooterListener",
                            "get more data " + (System.currentTimeMillis() - starttime));
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // the list the adapter shows changes on the UI thread only
                    if (newdata != null && !newdata.isEmpty()) {
                        data.addAll(newdata);
                    }
                    adapter.notifyDataSetChanged();
                    textFooter.setText("查看更多");
                    textFooter.setEnabled(true);
                }

                @Override
                protected String doInBackground(String... params) {
                    // getIDFromMap runs only when rows arrived. An empty page leaves max_id and
                    // since_id unchanged, so the next tap asks for the same range again.
                    newdata = getMoreData();
                    if (newdata != null && !newdata.isEmpty()) {
                        getIDFromMap();
                    }
                    return null;
                }
            };
            getmoredata.execute("");
        }

    };

    // 在列表和地图之间切换
    private View.OnClickListener button_listmap_switch_Listener = new View.OnClickListener() {

        // Opens the map screen centred on the current coordinates. These may still be the 500
        // marker if no location was found.
        public void onClick(View v) {
            // 切换到地图
            Intent intent = new Intent();
            intent.setClass(NearbyList.this, NearbyWebViewMap.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    private View.OnClickListener button_reflashListener = new View.OnClickListener() {
        // Refresh flow: newlist is reset to empty, getreflashdata fetches new rows and prepends
        // them, and its onPostExecute then starts updateCreatedTime on the rows that were already
        // shown.
        public void onClick(View v) {
            try {
                setGone(mLastView);
                mLastPosition = -1;
                starttime = System.currentTimeMillis();
                Log.i("reflash start time", System.currentTimeMillis() + "");
                reflashLayout.setEnabled(false);
                firsttime = false;
                progressBar.setVisibility(View.VISIBLE);
                textHeader.setText("正在刷新,请稍候...");
                newlist = new ArrayList<HashMap<String, Object>>();
                // Recomputes the displayed relative time of each older row from its stored
                // created_at and clears its "new" marker, then redraws.
                AsyncTask<String, Integer, String> updateCreatedTime = new AsyncTask<String, Integer, String>() {
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        adapter.notifyDataSetChanged();
                        Log.i("reflash created_at need time",
                                "" + (System.currentTimeMillis() - starttime));
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // ordata holds the same map objects as data (addAll copies references), so
                        // editing these maps changes the visible rows. A row without created_at is
                        // skipped after logging.
                        for (int i = 0; ordata != null && i < ordata.size(); i++) {
                            Map<String, Object> map = ordata.get(i);
                            try {
                                JSONObject jobj = (JSONObject) map
                                        .get("one_timeline");
                                String created_at = STimeUtils
                                        .getCreated_at(jobj.get("created_at")
                                                + "");
                                map.put("created_at", created_at);
                                map.put("isnew", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                };
                AsyncTask<String, Integer, String> getreflashdata = new AsyncTask<String, Integer, String>() {

                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // the list the adapter shows changes on the UI thread only
                        if (result != null) {
                            // A null result means nothing was fetched and data stays as it was.
                            // Otherwise the new rows go in front, newest first, and the whole list
                            // is stored in appdata.
                            data.addAll(0, newlist);

                            appdata.setNearbyData(data);
                            Log.i("reflash 3 time", ""
                                    + (System.currentTimeMillis() - starttime));
                        }
                        adapter.notifyDataSetChanged();
                        Log.i("reflash 4 time", "" + (System.currentTimeMillis() - starttime));
                        progressBar.setVisibility(View.GONE);
                        // Clears the new-posts notification whose id is the mail drawable, now
                        // that the refresh has finished.
                        if (mNotificationManager != null) {
                            mNotificationManager.cancel(R.drawable.mail);
                        }
                        textHeader.setText("刷新");
                        reflashLayout.setEnabled(true);
                        listView.setVerticalScrollBarEnabled(false);
                        Log.i("reflash need time", ""
                                + (System.currentTimeMillis() - starttime));
                        // Runs after every refresh, including one that found nothing, so the times
                        // of the shown rows stay current.
                        updateCreatedTime.execute("");
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // newlist was set to an empty list just before this task started, so each
                        // refresh fetches fresh data here.
                        if (newlist != null && newlist.isEmpty()) {
                            newlist = getData();
                        }
                        if (newlist == null || newlist.size() == 0) {
                            return null;
                        }
                        // The snapshot is taken before the new rows are prepended. Only rows that
                        // were already visible get their "new" marker cleared.
                        ordata = new ArrayList<HashMap<String, Object>>();
                        ordata.addAll(data);
                        getIDFromMap();
                        Log.i("reflash 2 time", ""
                                + (System.currentTimeMillis() - starttime));
                        return "";
                    }

                };
                getreflashdata.execute("");
            } catch (Exception e) {

                Toast.makeText(NearbyList.this, "刷新异常:" + e.toString(), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Passed to getData and getMoreData. getIDFromMap reads the max_id and since_id keys from it
     * to move the paging cursors.
     */
    private HashMap<String, Object> mymap = new HashMap<String, Object>();

    /**
     * Created on the main thread, so every case here runs on the UI thread and may touch views.
     * Worker threads send message 5, 6, 7 or 8 here.
     */
    Handler reflashormoreDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Initial load finished with rows: resolves an address, attaches the adapter and
                // dismisses the progress dialog.
                case 5:
                    String address;
                    // Reverse geocoding is only tried when both coordinates are set. A missing
                    // result or an IOException falls back to the unknown-location text.
                    if (latitude != 500 && longitude != 500) {
                        try {
                            Log.i("address", latitude + "," + longitude);
                            // 加入位置显示
                            Geocoder gc = new Geocoder(NearbyList.this, Locale.getDefault());
                            List<Address> addresses = gc.getFromLocation(latitude,
                                    longitude, 1);
                            StringBuilder sb = new StringBuilder();
                            if (addresses != null && addresses.size() > 0) {
                                int addressIndexNum = addresses.get(0)
                                        .getMaxAddressLineIndex();

                                if (addressIndexNum > 1) {
                                    for (int k = 1; k <= addressIndexNum; k++) {
                                        sb.append(addresses.get(0).getAddressLine(k));
                                    }
                                    address = sb.toString();
                                } else if (addressIndexNum == 1) {
                                    sb.append(addresses.get(0).getAddressLine(0));
                                    sb.append(addresses.get(0).getAddressLine(1));
                                    address = sb.toString();
                                } else if (addressIndexNum == 0) {
                                    sb.append(addresses.get(0).getAddressLine(
                                            addressIndexNum));
                                    address = sb.toString();
                                } else {
                                    address = "未知位置";
                                }
                            } else {
                                address = "未知位置";
                            }
                        } catch (IOException e) {
                            address = "未知位置";
                            e.printStackTrace();
                        }
                    } else {
                        address = "未知位置";
                    }

                    Text_MyLocation.setText(address);
                    appdata.setNearbyAddress(address);
                    Log.i("address", address);
                    listView.setVisibility(View.VISIBLE);
                    no_contents_info.setVisibility(View.GONE);
                    // The adapter is attached only here, after the background thread has filled
                    // data.
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mNotificationManager.cancel(R.drawable.mail);
                    textHeader.setText("刷新");

                    listView.setVerticalScrollBarEnabled(false);
                    // If appdata reports pending new posts, the list scrolls to the top and a
                    // click on the header starts the refresh listener straight away.
                    if (appdata.getNotice()) {
                        textHeader.setText("有新微博，请点击刷新");
                        listView.setSelection(0);
                        Log.d("refresh", "refresh here");
                        reflashLayout.performClick();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Shows the list/map switch and starts the six-second timer that hides it
                    // again.
                    button_list_map_switch.setVisibility(View.VISIBLE);
                    new Thread(new SwitchThread()).start();
                    break;
                // Only changes the header text to the new-posts prompt; no reload happens.
                case 2:
                    textHeader.setText("有新微博，请点击刷新");
                    break;
                // Retweet request failed. isretweet has already been restored, so a restored true
                // means the failed action was an undo, which picks the toast text.
                case 6:
                    setretweet(mLastView);
                    adapter.notifyDataSetChanged();
                    if (isretweet) {
                        Toast.makeText(NearbyList.this, "撤销失败", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(NearbyList.this, "转发失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Favorite request failed. The restored flag is redrawn, and the action text comes
                // from the message's bundle, defaulting to empty.
                case 7:
                    String tips = "";
                    Bundle bu = msg.getData();
                    if (bu != null) {
                        tips = bu.getString("tips");
                    }
                    setFavority(mLastView);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(NearbyList.this, tips + "微博失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                // Initial load finished with no rows: the list is hidden and the empty-contents
                // text is shown.
                case 8:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    listView.setVisibility(View.GONE);
                    no_contents_info.setVisibility(View.VISIBLE);
                    no_contents_info.setText(R.string.no_contents_info);
                    break;
            }
        }
    };

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case MENU_Write:
                intent.setClass(this, PostMessage.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case MENU_Reflash:
                if (listView.getVisibility() == View.VISIBLE) {
                    reflashLayout.performClick();
                }
                break;
            case MENU_Gotop:
                listView.setSelection(1);
                break;
            case MENU_Search:
                intent.setClass(this, SecondSearch.class);
                bundle.putString("Logininfo", logininfo);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case MENU_Logout:
                showDialog(DIALOG_LOGOUT);
                break;
            case MENU_Exit:
                showDialog(DIALOG_EXIT);
                break;
            default:
            break;
        }
        return true;
    }

    /**
     * Must run after setContentView. The list/map switch starts hidden until a load or a touch
     * shows it.
     */
    private void findViewsById() {
        listView = (ListView) findViewById(R.id.timeline);
        button_myindex = (ImageButton) findViewById(R.id.button_myindex);
        button_myindex.setImageResource(R.drawable.headb1or);
        button_transferme = (ImageButton) findViewById(R.id.button_transferme);
        button_nearby = (ImageButton) findViewById(R.id.button_nearby);
        button_nearby.setImageResource(R.drawable.headb3);
        button_post = (ImageButton) findViewById(R.id.button_post);
        button_userinfo = (ImageButton) findViewById(R.id.button_userinfo);
        button_moretimeline = (ImageButton) findViewById(R.id.button_moretimeline);
        button_list_map_switch = (ImageButton) findViewById(R.id.nearbylist_switch);
        button_list_map_switch.setVisibility(View.GONE);
        Text_MyName = (TextView) findViewById(R.id.myindex_name);
        Text_MyLocation = (TextView) findViewById(R.id.imgmyindex_head);
        no_contents_info = (TextView) findViewById(R.id.no_contents_info);
    }

    /**
     * Copies the paging cursors out of mymap. A missing key leaves the previous cursor in place,
     * and any exception is only logged.
     */
    private void getIDFromMap() {
        try {
            if (mymap.get("max_id") != null) {
                nearby_max_id = mymap.get("max_id").toString();
            }
            if (mymap.get("since_id") != null) {
                since_id = mymap.get("since_id").toString();
            }
            Log.i("mymap", "mymap's size is " + mymap.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When appdata's back flag is set, data is taken from appdata and the flag is cleared so this
     * happens once per return. Location listeners are registered only when a geo provider was
     * obtained in onCreate.
     */
    public void onStart() {
        super.onStart();
        if (appdata.isBack()) {
            data = appdata.getNearbyData();
            adapter.notifyDataSetChanged();
            appdata.setBack(false);
        }
        button_list_map_switch.setVisibility(View.VISIBLE);
        new Thread(new SwitchThread()).start();
        if (geo != null) {
            geo.registerLocationListeners();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (geo != null) {
            geo.unregisterLocationListeners();
        }
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nearbylist);
        findViewsById();
        progressDialog = ProgressDialog.show(this, "", "正在获取数据...", true);
        progressDialog.setCancelable(true);

        data = new ArrayList<HashMap<String, Object>>();
        Bundle bundle = getIntent().getExtras();
        // Extras carry the coordinates as strings. A value that does not parse resets both to the
        // 500 marker. Without extras the shared geo provider supplies the location later.
        if (bundle != null) {
            try {
                latitude = Double.parseDouble(bundle.getString("latitude"));
                longitude = Double.parseDouble(bundle.getString("longitude"));
                fromMessageDetails = bundle.getBoolean("message_details", false);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                latitude = 500;
                longitude = 500;
            }
        } else {
            geo = appdata.getGeoInstance();
        }

        // 获取个人信息和登录cookie
        SharedPreferences share = getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, MODE_PRIVATE);
        // The user id is compared against post authors, and the cookie authenticates every
        // request. Empty strings are stored when nothing was saved.
        USERID = share.getString(StringUtils.SHARE_LOGIN_USERID, "");
        USERNAME = share.getString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, "");
        logininfo = share.getString(StringUtils.SHARE_LOGIN_COOKIE, "");
        Text_MyLocation.setText("未知位置");
        Text_MyName.setText(USERNAME);

        textFooter = new Button(this);
        textFooter.setBackgroundResource(R.drawable.moreshowselector);
        textFooter.setText("查看更多");

        loadingLayout = new LinearLayout(this);
        loadingLayout.addView(textFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        loadingLayout.setFocusable(false);
        loadingLayout.setGravity(Gravity.CENTER);

        // The footer and header are added as non-selectable list items. The header takes position
        // 0, which is why every data index in this class is position - 1.
        listView.addFooterView(loadingLayout, null, false);
        reflashLayout = new LinearLayout(this);
        reflashLayout.setBackgroundResource(R.drawable.reflashbkselector);

        LinearLayout searchLayout = new LinearLayout(this);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setPadding(0, 0, 15, 0);
        progressBar.setVisibility(View.GONE);
        searchLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        textHeader = new TextView(this);
        textHeader.setGravity(Gravity.CENTER_VERTICAL);
        textHeader.setText("刷新");
        textHeader.setTextColor(getResources().getColor(R.color.color_title));
        searchLayout.addView(textHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        searchLayout.setGravity(Gravity.CENTER);

        reflashLayout.addView(searchLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        reflashLayout.setGravity(Gravity.CENTER);

        listView.addHeaderView(reflashLayout, null, false);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Copies the long-pressed post's fields into the selection fields read by the
                // action buttons and the context menu.
                Map menuItem = (Map) arg0.getAdapter().getItem(arg2);
                orgn_text = menuItem.get("text") + "";
                orgn_name = menuItem.get("name") + "";
                orgn_id = menuItem.get("id") + "";
                orgn_userid = menuItem.get("user.id") + "";
                if (menuItem.get("rootreplyusername_text") != null)
                    orgn_rootreply = true;
                else
                    orgn_rootreply = false;
                clickindex = arg2;
                one_timeline = (JSONObject) menuItem.get("one_timeline");
                try {
                    // A post counts as favorited if its JSON says so, or if the row map holds a
                    // non-empty favorited value written by setFavority. For example, JSON false
                    // with a map value of the favorited drawable gives true, and JSON false with
                    // "" gives false.
                    selectedFavority = one_timeline.getBoolean("favorited");

                    String sf = data.get(clickindex - 1).get("favorited") + "";
                    if (selectedFavority == false) {
                        if (data.get(clickindex - 1).get("favorited") != null
                                && !"".equals(sf)) {
                            selectedFavority = true;
                        } else {
                            selectedFavority = false;
                        }
                    }
                    // Retweeted-by-me is true if the row marker equals the retweeted-me drawable
                    // id as text, or if the JSON flag is set. Any JSON failure resets favorite,
                    // retweet and count to their defaults.
                    String retweet = data.get(arg2 - 1).get("retweet") + "";
                    if (retweet.equals(String.valueOf(R.drawable.status_retweeted_me_icon))) {
                        isretweet = true;
                    } else {
                        isretweet = false;
                    }
                    isretweet = isretweet || one_timeline.getBoolean("is_retweet_by_user");
                    retweetcount = one_timeline.getString("retweet_count");
                } catch (JSONException e) {
                    selectedFavority = false;
                    isretweet = false;
                    retweetcount = "0";
                }
                Log.v("Index", isretweet + "");
                Log.v("Index", retweetcount);
                orgn_imgurl = menuItem.get("picurl") + "";
                orgn_timeline = menuItem.get("one_timeline") + "";
                orgn_indexid = (arg2 - 1) + "";
                // 处理object map 是否为最新
                data.get(arg2 - 1).put("isnew", "");

                // Pressing the expanded row again collapses it. Pressing another row expands that
                // one and collapses the previous one, so at most one group is open.
                if (arg2 != mLastPosition) {
                    setVisible(arg1);
                    // 隐藏上一次显示的按钮组
                    if (mLastPosition > -1) {
                        setGone(mLastView);
                    }
                    mLastPosition = arg2;
                    mLastView = arg1;
                } else {
                    setGone(mLastView);
                    mLastPosition = -1;
                }
                return true;
            }
        });

        // 注册 to ListView
        registerForContextMenu(listView);

        // 微博内容被单击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the detail screen with the row's display fields and its index in data. The
            // fromnearbylist flag tells that screen where it came from.
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Map map = (Map) arg0.getAdapter()
                        .getItem(arg2);
                String USER_profile_image_url = map.get("USER_profile_image_url") + "";
                String name = map.get("name") + "";
                String text = map.get("text") + "";
                String created_at = map.get("created_at") + "";
                String imgurl = map.get("picurl") + "";
                String one_timeline = map.get("one_timeline") + "";

                // 处理是否显示new图标
                data.get(arg2 - 1).put("isnew", "");

                Intent intent = new Intent();
                intent.setClass(NearbyList.this, MessageDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("Logininfo", logininfo);
                bundle.putString("USER_profile_image_url", USER_profile_image_url);
                bundle.putString("name", name);
                bundle.putString("text", text);
                bundle.putString("created_at", created_at);
                bundle.putString("imgurl", imgurl);
                bundle.putString("one_timeline", one_timeline);
                bundle.putString("timeline_index", (arg2 - 1) + "");
                bundle.putBoolean("fromnearbylist", true);

                intent.putExtras(bundle);
                startActivity(intent);

                setGone(mLastView);
                mLastPosition = -1;
            }
        });

        // 解决ScrollBar不消失的问题
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            // The scrollbar is visible only while the list moves. Any scroll collapses the open
            // row, because its view may be reused for another post.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.setVerticalScrollBarEnabled(true);
                setGone(mLastView);
                mLastPosition = -1;
                if (scrollState == SCROLL_STATE_IDLE) {
                    listView.setVerticalScrollBarEnabled(false);
                }
            }
        });

        // The key array and the view-id array are paired by index, 15 entries each. For example,
        // "isnew" drives the contentarea view and "retweet" the retweetimg view.
        adapter = new ZennotecDBAdapter(
                this,
                data,
                R.layout.homeindextimeline,
                new String[]{"isnew", "name", "text", "isgeo", "isimage", "created_at",
                        "USER_profile_image_url", "favorited", "dofavorites", "retweet",
                        "USER_me_profile_image_url", "venue_layout", "venue", "venue_address",
                        "rootreplyusername_text"},
                new int[]{R.id.contentarea, R.id.name, R.id.text, R.id.isgeo, R.id.isimage,
                        R.id.created_at, R.id.USER_profile_image_url, R.id.favoritesimg,
                        R.id.dofavoritesimg, R.id.retweetimg, R.id.USER_me_profile_image_url,
                        R.id.venue_layout, R.id.venue, R.id.venue_address,
                        R.id.rootreplyusername_text},
                listView,
                appdata.getImagesdata(),
                appdata.getDbAdapter(),
                appdata.getImageDBLoader());

        setListener();

        SensorInit();

        // The initial location lookup and network load run off the UI thread. Results come back
        // through reflashormoreDataHandler.
        Thread thread = new Thread(new DataThreadHandler());
        thread.start();
        finshOthers();
    }

    /**
     * 转发的处理
     *
     * @param view
     */
    private void setretweet(View view) {
        if (view != null) {
            Log.v("setretweet", "-----------" + isretweet);
            if (isretweet) {
                Map<String, Object> map = data.get(clickindex - 1);
                map.put("retweet", R.drawable.status_retweeted_me_icon);
            } else {
                if (("0").equals(retweetcount)) {
                    Map<String, Object> map = data.get(clickindex - 1);
                    map.put("retweet", "");
                } else {
                    Map<String, Object> map = data.get(clickindex - 1);
                    map.put("retweet", R.drawable.status_retweeted_icon);
                }
            }
        }
    }

    /**
     * 消息收藏的处理
     *
     * @param view
     */
    private void setFavority(View view) {
        if (view != null) {
            LinearLayout layout = (LinearLayout) view;
            LinearLayout contentarealayout = (LinearLayout) layout.findViewById(R.id.contentarea);
            if (!selectedFavority) {
                SetButtonDrawable(button3, R.drawable.button3selector);
                dofavoritesimg = (ImageView) contentarealayout.findViewById(R.id.favoritesimg);
                dofavoritesimg.setBackgroundDrawable(null);
                dofavoritesimg.setVisibility(View.GONE);
                Map<String, Object> map = data.get(clickindex - 1);
                map.put("favorited", "");
            } else {
                SetButtonDrawable(button3, R.drawable.button3noselector);
                dofavoritesimg = (ImageView) contentarealayout.findViewById(R.id.dofavoritesimg);
                dofavoritesimg.setBackgroundResource(R.drawable.dofavorite);
                dofavoritesimg.setVisibility(View.VISIBLE);
                Map<String, Object> map = data.get(clickindex - 1);
                map.put("favorited", R.drawable.favorited);

            }
        }
    }

    /**
     * 设置button可视
     *
     * @param view
     */
    private void setVisible(View view) {
        if (view != null) {
            try {
                LinearLayout layout = (LinearLayout) view;
                LinearLayout buttongrouplayout = (LinearLayout) layout.findViewById(R.id.buttongroup);
                LinearLayout contentarealayout = (LinearLayout) layout.findViewById(R.id.contentarea);
                contentarealayout.setBackgroundColor(0xffe0f1fb);

                button1 = (Button) buttongrouplayout.findViewById(R.id.button1);
                button2 = (Button) buttongrouplayout.findViewById(R.id.button2);
                button3 = (Button) buttongrouplayout.findViewById(R.id.button3);
                if (selectedFavority) {
                    SetButtonDrawable(button3, R.drawable.button3noselector);
                } else {
                    SetButtonDrawable(button3, R.drawable.button3selector);
                }
                if (isretweet) {
                    SetButtonDrawable(button2, R.drawable.button2noselector);
                } else {
                    SetButtonDrawable(button2, R.drawable.button2selector);
                }

                button4 = (Button) buttongrouplayout.findViewById(R.id.button4);
                button5 = (Button) buttongrouplayout.findViewById(R.id.button5);
                button5.setVisibility(View.GONE);

                // Focusable children inside a list row would take focus from the row and block its
                // item clicks.
                button1.setFocusable(false);
                button2.setFocusable(false);
                button3.setFocusable(false);
                button4.setFocusable(false);
                button5.setFocusable(false);
                setListener2();
                buttongrouplayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Toast.makeText(NearbyList.this, "setVisible:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置button隐藏
     *
     * @param view
     */
    private void setGone(View view) {
        if (view != null) {
            try {
                LinearLayout layout = (LinearLayout) view;
                LinearLayout buttongrouplayout = (LinearLayout) layout.findViewById(R.id.buttongroup);
                LinearLayout contentarealayout = (LinearLayout) layout.findViewById(R.id.contentarea);
                contentarealayout.setBackgroundColor(0x00ffffff);

                buttongrouplayout.setVisibility(View.GONE);
            } catch (Exception e) {
                Toast.makeText(NearbyList.this, "setGone:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * 触屏事件出发按钮显示
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (button_list_map_switch.getVisibility() == View.GONE) {
            button_list_map_switch.setVisibility(View.VISIBLE);
            new Thread(new SwitchThread()).start();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wires the top-bar buttons, the refresh header and the "more" footer. It runs once in
     * onCreate after those views exist.
     */
    private void setListener() {
        button_myindex.setOnClickListener(button_myindex_Listener);
        button_post.setOnClickListener(button_postListener);
        button_transferme.setOnClickListener(button_transferme_Listener);
        button_userinfo.setOnClickListener(button_userinfo_Listener);
        button_moretimeline.setOnClickListener(button_moretimeline_Listener);
        button_list_map_switch.setOnClickListener(button_listmap_switch_Listener);
        reflashLayout.setOnClickListener(button_reflashListener);
        textFooter.setOnClickListener(buttonFooterListener);
    }

    /**
     * Called from setVisible each time, because the button fields point at the newly expanded row.
     */
    private void setListener2() {
        button1.setOnClickListener(button1_listener);
        button2.setOnClickListener(button2_listener);
        button3.setOnClickListener(button3_listener);
        button4.setOnClickListener(button4_listener);
    }

    // 长按出现的菜单点击事件 for context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case 0:
                // 回复
                replytype = "0";
                intent.setClass(NearbyList.this, PostMessage.class);
                bundle.putBoolean("rootreply", orgn_rootreply);
                bundle.putString("replytype", replytype);
                bundle.putString("orgn_text", orgn_text);
                bundle.putString("orgn_name", orgn_name);
                bundle.putString("orgn_id", orgn_id);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case 1:
                // 转发
                replytype = "1";
                intent.setClass(NearbyList.this, PostMessage.class);
                bundle.putString("replytype", replytype);
                bundle.putString("orgn_text", orgn_text);
                bundle.putString("orgn_name", orgn_name);
                bundle.putString("orgn_id", orgn_id);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case 2:
                // 收藏
                replytype = "2";
                try {
                    HttpPost httpRequest = new HttpPost(
                            "https://api.t.163.com/favorites/create/"
                                    + orgn_id + ".json");
                    httpRequest.addHeader("Cookie", logininfo);
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpclient
                            .execute(httpRequest);
                    if (httpResponse.getStatusLine().getStatusCode() == 200)
                        Toast.makeText(NearbyList.this, "收藏微博成功",
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(NearbyList.this, "收藏微博失败",
                                Toast.LENGTH_SHORT).show();
                } catch (ClientProtocolException e) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Message message = new Message();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("errorinfo", "连接服务器失败");
                    message.setData(bundle1);
                    httpHandler.sendMessage(message);
                } catch (IOException e) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Message message = new Message();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("errorinfo", "连接服务器失败");
                    message.setData(bundle1);
                    httpHandler.sendMessage(message);
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Rebuilds display rows from timelines stored on disk for USERID, turning each stored JSON
     * string into the same map keys the adapter uses. A row whose JSON lacks a required field is
     * skipped, and a null read gives an empty list.
     */
    public ArrayList<HashMap<String, Object>> getFileLocalData() {
        ArrayList<HashMap<String, Object>> data = FileUtils.readTimeLines(USERID);
        if (data == null) {
            data = new ArrayList<HashMap<String, Object>>();
        } else {
            MyApp appdata = (MyApp) getApplicationContext();
            ArrayList<HashMap<String, Object>> stored = data;
            data = new ArrayList<HashMap<String, Object>>();
            for (int index = 0; index < stored.size(); index++) {
                HashMap<String, Object> rst = stored.get(index);
                String strjson = (String) rst.get("one_timeline");
                JSONObject jobj = StringUtils.StringToJson(strjson);
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", jobj.getJSONObject("user").get("name") + "");

                    // The picture URL is extracted from the post text, and a non-empty result
                    // turns on the image icon.
                    String text = (String) jobj.get("text");
                    String picurl = StringUtils.getPicURL(text);
                    map.put("text", text);

                    if (!"".equals(picurl)) {
                        map.put("isimage", R.drawable.isimage);
                    } else {
                        map.put("isimage", "");
                    }

                    if (jobj.getBoolean("favorited")) {
                        map.put("favorited", R.drawable.favorited);
                    } else {
                        map.put("favorited", "");
                    }

                    boolean is_retweet_by_user = jobj.getBoolean("is_retweet_by_user");
                    String retweet_count = jobj.getString("retweet_count");
                    String retweet_user_id = jobj.getString("retweet_user_id");
                    // Retweet marker precedence: retweeted by the user, then retweeted by others
                    // (count not "0" and a retweet_user_id that is not the literal "null"),
                    // otherwise none.
                    if (is_retweet_by_user) {
                        map.put("retweet", R.drawable.status_retweeted_me_icon);
                    } else if (!"0".equals(retweet_count) && retweet_user_id != null && !"null".equals(retweet_user_id + "")) {
                        map.put("retweet", R.drawable.status_retweeted_icon);
                    } else {
                        map.put("retweet", "");
                    }

                    String created_at = STimeUtils.getCreated_at(jobj.get("created_at") + "");
                    map.put("created_at", created_at);

                    // An empty avatar URL uses the default image. Otherwise cached bytes from
                    // appdata's image cache are used when present, and the prefixed URL string
                    // when they are not.
                    if ("".equals(jobj.getJSONObject("user").getString("profile_image_url"))) {
                        map.put("USER_profile_image_url", R.drawable.defaultimage);
                    } else {
                        String imageurl = StringUtils.PROFILE_IMG_URLSUFFIX + jobj.getJSONObject("user").get("profile_image_url");
                        byte[] imagedata = appdata.getImagesdata().get(StringUtils.getRealImgUrl(imageurl));
                        if (imagedata == null) {
                            map.put("USER_profile_image_url", imageurl);
                        } else {
                            map.put("USER_profile_image_url", imagedata);
                        }
                    }
                    map.put("picurl", picurl);
                    map.put("id", jobj.get("id") + "");
                    // The user's own posts move the avatar into the "me" slot and blank the usual
                    // one, so the adapter shows it in the other image view.
                    if (USERID.equals(jobj.getJSONObject("user").get("id") + "")) {
                        map.put("USER_me_profile_image_url", map.get("USER_profile_image_url"));
                        map.put("USER_profile_image_url", "");
                    } else {
                        map.put("USER_me_profile_image_url", "");
                    }
                    map.put("user.id", jobj.getJSONObject("user").get("id") + "");
                    map.put("user.screen_name", jobj.getJSONObject("user")
                            .get("screen_name")
                            + "");
                    map.put("isnew", "isnew");
                    String root_in_reply_to_user_name = jobj
                            .getString("root_in_reply_to_user_name");
                    String root_in_reply_to_status_text = jobj
                            .getString("root_in_reply_to_status_text");
                    // getString returns the text "null" for JSON null, so both checks are needed.
                    // The quoted-root line is added only when both name and text are real, in the
                    // form name:text.
                    if (root_in_reply_to_user_name != null
                            && !("null").equals(root_in_reply_to_user_name)
                            && root_in_reply_to_status_text != null
                            && !("null").equals(root_in_reply_to_status_text)) {
                        map.put("rootreplyusername_text",
                                root_in_reply_to_user_name + ":"
                                        + root_in_reply_to_status_text);
                    }
                    map.put("one_timeline", jobj);
                    data.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Returns an empty list while the location is unknown. Otherwise it asks for morecount older
     * posts around the coordinates after since_id, with a 30-second timeout.
     */
    private ArrayList<HashMap<String, Object>> getMoreData() {
        ArrayList<HashMap<String, Object>> newdata = new ArrayList<HashMap<String, Object>>();
        if (500 != latitude && 500 != longitude) {
            String myurl = "https://api.t.163.com/statuses/location_timeline.json?lat="
                    + latitude + "&long=" + longitude;
            int timeout = 30000;
            newdata = getMoreData(morecount, myurl, since_id, cell_id, data, logininfo, USERID, mymap, progressDialog, timeout);
        }
        return newdata;
    }

    /**
     * Same as getMoreData but for a refresh: count posts from nearby_max_id, passing the firsttime
     * flag and the cell id.
     */
    private ArrayList<HashMap<String, Object>> getData() {
        ArrayList<HashMap<String, Object>> newdata = new ArrayList<HashMap<String, Object>>();
        if (500 != latitude && 500 != longitude) {
            String myurl = "https://api.t.163.com/statuses/location_timeline.json?lat="
                    + latitude + "&long=" + longitude;
            int timeout = 30000;
            newdata = getData(count, myurl, nearby_max_id, logininfo, USERID, firsttime, cell_id, mymap, progressDialog, timeout);
        }
        return newdata;
    }

    // 监听Back键按下事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly when it was opened with explicit coordinates. Otherwise
        // it shows the exit dialog. Other keys use the default handling.
        boolean flat;
        if (fromMessageDetails && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flat = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOG_EXIT);
            flat = true;
        } else {
            flat = super.onKeyDown(keyCode, event);
        }
        return flat;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOGOUT:
                dialog = buildLogoutDialog(NearbyList.this);
                break;
            case DIALOG_EXIT:
                dialog = buildExitDialog(NearbyList.this);
                break;
            default:
            break;
        }
        return dialog;
    }

    /**
     * Background start-up load. It picks the coordinates, fetches the first page into data before
     * the adapter is attached, and reports the result as message 5 (rows) or 8 (none).
     */
    class DataThreadHandler implements Runnable {
        public void run() {
            if (fromMessageDetails) {
                // With explicit coordinates no provider is used. A parse failure left the 500
                // marker, so no request is made and message 8 follows.
                if ((latitude != 500 && longitude != 500)) {
                    data.addAll(getData());
                    appdata.setNearbyData(data);
                    getIDFromMap();
                }
            } else {
                if (geo != null) {
                    try {
                        geo.getMyLocation();
                        // When both the provider and appdata have a fix, the newer one by getTime
                        // wins, and a tie goes to the provider. For example, provider time 1000
                        // against stored 900 uses the provider. The cell id is taken only from the
                        // provider.
                        if (appdata.getLocation() != null && geo.getLocation() != null) {
                            if (geo.getLocation().getTime() >= appdata.getLocation().getTime()) {

                                latitude = geo.getLatitude();
                                longitude = geo.getLongitude();
                                cell_id = geo.getCellId();

                            } else {
                                Log.i("get location", "get location from appdata");
                                latitude = appdata.getLocation().getLatitude();
                                longitude = appdata.getLocation().getLongitude();
                            }
                        } else {
                            latitude = geo.getLatitude();
                            longitude = geo.getLongitude();
                            cell_id = geo.getCellId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if ((latitude != 500 && longitude != 500)) {
                    data.addAll(getData());
                    appdata.setNearbyData(data);
                    getIDFromMap();
                } else {
                    // Without a location the error text goes to httpHandler. data stays empty, so
                    // message 8 is sent afterwards as well.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("errorinfo", "未能找到您所在位置");
                    message.setData(bundle);
                    httpHandler.sendMessage(message);
                }
            }
            if (data.size() != 0) {
                reflashset();
                // reflashset is called before the text size is read from set_textsize, and the
                // size is applied to the adapter before the list is shown.
                adapter.setTextsize(new Float(set_textsize));
                Message msg = new Message();
                msg.what = 5;
                reflashormoreDataHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 8;
                reflashormoreDataHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Sleeps six seconds on its own thread, then posts to switchHandler to hide the switch button.
     * If interrupted, nothing is posted and the button stays visible.
     */
    class SwitchThread implements Runnable {
        public void run() {
            try {
                Thread.sleep(6000);
                switchHandler.sendEmptyMessage(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("switch", "switch button is disappeared");
        }
    }
}
