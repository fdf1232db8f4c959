/*
 * Shows a daily notice popup. It asks the server for the user's gender and renders one of two
 * board posts as HTML in a WebView. For the non-matching branch, a tap on the content opens
 * PaymentActivity. The today button stores the current date under "popup-today", which
 * OpponentsFragment checks so that it stops launching this activity for the rest of that day.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PopupActivity extends Activity {

    private TextView btnToday;
    private Button btnClose;
    private WebView descriptionWebView;
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 제목표시줄 없앰

        setContentView(R.layout.activity_popup);

        btnToday = (TextView) findViewById(R.id.btn_today);
        descriptionWebView = (WebView) findViewById(R.id.movie_description_textview);

        // Starts empty, so a failed lookup falls through to the else branch.
        String result = "";
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

            ServerConnectoer conn = new ServerConnectoer();
            result = conn.getGender(param);
            // Trims surrounding whitespace from the server reply before the exact comparison
            // below.
            result = result.trim();
        } catch (Exception e) {
        }

        if(result.equals("여")) {
            showData("9");
        }else {
            showData("8");
            // Only this branch makes the post clickable. Tapping it opens payment and closes the
            // popup.
            descriptionWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PopupActivity.this, PaymentActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // The WebView handles touches itself and never reports a click, so a finger lifted on
            // the post performs the click above.
            descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }
                    return false;
                }
            });
        }

        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date date = new Date();
                // Uses the same yyyy-MM-dd format as the check in OpponentsFragment, so the stored
                // value matches there on the same day.
                SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
                SharedPrefsHelper.getInstance().save("popup-today", dt1.format(date));
                Log.d("mk_", "click popup-today [" +dt1.format(date)+"]");
                finish();
            }
        });
    }

    /**
     * Fetches one board row by wr_id and renders its "content" field as UTF-8 HTML with base URL
     * "a". Errors are logged and leave the WebView blank.
     */
    private void showData(String id) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("wr_id", id);

            BoardConnector conn = new BoardConnector();
            String result = conn.getQnaRowBoard(param);

            Log.d("mk_", "get row : " + result);

            JSONObject root = new JSONObject(result);
            descriptionWebView.loadDataWithBaseURL("a", root.getString("content"), "text/html", "UTF-8", null);

        } catch (Exception e) {
            Log.e("mk_", "get row data connected error", e);
        }
    }

    /**
     * Loads every requested URL in the same WebView. Returning true tells the WebView the load has
     * already been handled.
     */
    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
