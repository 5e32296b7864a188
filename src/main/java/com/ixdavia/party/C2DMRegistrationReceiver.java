/*
 * Completes C2DM registration when a REGISTRATION broadcast brings an id. It sends the id, the
 * user id and a language code to the server through ServerApi.registerPushId. Only when the reply
 * contains the OK marker is the id stored in the KARAOKEPARTY.CFG preferences. A broadcast
 * carrying only an error is logged and otherwise dropped.
 */
package com.ixdavia.party;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixdavia.common.AppState;
import com.ixdavia.server.ServerApi;

import java.util.Locale;

public class C2DMRegistrationReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {        
        String action = intent.getAction();
        
        Log.w("C2DM", "Registration Receiver called");

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) 
        {
    		Log.w("C2DM", "Received registration ID");
            String registrationId = intent.getStringExtra("registration_id"); 
            String error = intent.getStringExtra("error");

            // Logs only whether an id arrived, not the id itself.
            Log.d("C2DM", "dmControl: registrationId received = " + (registrationId != null) + ", error = " + error);

            PreferencesWrapper settings = new PreferencesWrapper(context,context.getSharedPreferences("KARAOKEPARTY.CFG",Context.MODE_PRIVATE));
                
            // send the registration ID to the server
            if (registrationId != null)
            {
                String userId="";
                String lang="";
                // A user with a non-empty AppState.userId sends their stored language; otherwise
                // the user id is empty and the language is the device locale's code in lower case,
                // such as "en".
                if (AppState.userId.length()>0)
                {
                	userId=AppState.userId;
                	lang=AppState.userLanguage;
                }
                else
                {
                	userId="";
                	lang=Locale.getDefault().getLanguage().toLowerCase();
                }	                
                // registerPushId must return a non-null string, since contains is called on the
                // result directly.
                String response = ServerApi.registerPushId(registrationId,userId,lang);
                if(response.contains("<respond>OK</respond>")) 
                {
                    // success, so update the subscribed ID setting
            		SharedPreferences.Editor editor = settings.edit();
                    // The id is saved only after the server confirms it, so a failed call leaves
                    // any earlier stored id in place.
                    editor.putString("c2dm_registrationId", registrationId);
                    editor.commit();
                }
            }
        }
    }
}
