/*
 * Keeps the login token, username and cid in private shared preferences. An empty token means
 * logged out, and clear wipes all three.
 */
package com.zalmero.client;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF = "client_session";
    private final SharedPreferences sp;
    public SessionManager(Context ctx){sp=ctx.getSharedPreferences(PREF,Context.MODE_PRIVATE);} 
    /**
     * apply writes to disk asynchronously, but reads through this same preferences object see the
     * new values at once.
     */
    public void save(String token,String username,String cid){sp.edit().putString("token",token).putString("username",username).putString("cid",cid).apply();}
    public String token(){return sp.getString("token","");}
    public String username(){return sp.getString("username","");}
    public String cid(){return sp.getString("cid","");}
    public boolean isLoggedIn(){return !token().isEmpty();}
    public void clear(){sp.edit().clear().apply();}
}
