/*
 * Sends a user's report to the app maker's server as a Volley POST and hands the raw reply to a
 * listener. sendReport reads the stored session token through PrefManager, builds the URL for the
 * chosen report kind, and puts the action type, value and token both in the query string and in
 * the form body. It then queues the request through Mysingleton. A failed request shows a toast
 * with the Volley error and does not call the listener.
 */
package wbon.live.instant.saver.controller;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ReportSender {
    private Context mContext;
    /**
     * ActionUrl holds the full request URL and ActionUrl1 the app version suffix added to it.
     */
    private String ActionUrl,ActionUrl1;
    private String SessionID;
    private PrefManager pref_info;
    /**
     * Optional; when null, a successful reply is dropped.
     */
    private OnResponseListener mOnResponseListener;

    public interface OnResponseListener {
        void onResponse(String response);
    }

    public void setOnResponseListener(final OnResponseListener mOnResponseListener) {

        this.mOnResponseListener = mOnResponseListener;
    }

    public ReportSender(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * ActionUrlS picks the endpoint, and only "RepoAppSF" sets one; any other value leaves
     * ActionUrl as an earlier call set it, or null on the first call.
     */
    public void sendReport(String ActionUrlS,final String action_type, final String action_value){
        pref_info = new PrefManager(mContext);
        // The token is read on each call, so a token replaced in preferences is used by the next
        // report.
        SessionID = pref_info.getString("sessionIdToken");
        ActionUrl1 = "&app_version="+ "InstantSaverV_1_1";
        switch (ActionUrlS) {
            case "RepoAppSF":
                // The action type and value are URL-encoded; the session token is appended as
                // stored.
                ActionUrl = "https://admin.example/Apps/Android/GooglePlay/InstantSaver/report_a_bug_issue_app.php?actionType="+Uri.encode(action_type)+"&actValue="+Uri.encode(action_value)+"&sessionToken="+SessionID+ActionUrl1;
                break;
        }
        StringRequest stringRequest1 = new StringRequest(Request.Method.POST, ActionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mOnResponseListener != null) {
                            mOnResponseListener.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "No Internet Connection. Some Error Found On Post Data error "+error.toString(),Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the body, so these form fields carry the
                // same three values as the query string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("sessionToken", SessionID);
                params.put("actionType", action_type);
                params.put("actValue", action_value);
                return params;
            }
        };
        Mysingleton.getInstance(mContext).addToRequestQueue(stringRequest1);
    }
}
