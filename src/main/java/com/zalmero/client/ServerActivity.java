/*
 * Shows whether the account's connection is online, along with its router, package, IP address,
 * uptime and last logout from server.php. The data reloads on open and on pull-to-refresh, and the
 * views are updated on the UI thread.
 */
package com.zalmero.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

public class ServerActivity extends BaseDrawerActivity{
    TextView tvConnection, tvServerInfo;
    SwipeRefreshLayout swipe;
    @Override protected void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);setContentView(R.layout.activity_server);setupDrawer(R.id.nav_server);tvConnection=findViewById(R.id.tvConnection);tvServerInfo=findViewById(R.id.tvServerInfo);swipe=findViewById(R.id.swipe);swipe.setOnRefreshListener(this::load);load();}
    /**
     * On failure only the two text views change. A missing server object becomes empty, so the
     * status reads "You are Offline" and every field shows N/A.
     */
    void load(){swipe.setRefreshing(true);ClientApi.get("server.php",session.token(),(ok,json,msg)->runOnUiThread(()->{swipe.setRefreshing(false);if(!ok){tvConnection.setText("Server Error");tvServerInfo.setText(msg);return;}JSONObject server=json.optJSONObject("server");if(server==null)server=new JSONObject();
        tvConnection.setText(server.optBoolean("online")?"You are Online":"You are Offline");
        String txt="Router: "+server.optString("router","N/A")+"\nPackage: "+server.optString("profile","N/A")+"\nIP Address: "+server.optString("address","N/A")+"\nUptime: "+server.optString("uptime","N/A")+"\nLast Logout: "+server.optString("last_logout","N/A");
        tvServerInfo.setText(txt);}));}
}
