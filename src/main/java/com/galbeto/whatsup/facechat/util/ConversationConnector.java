/*
 * Sends URL-encoded form requests to conversation.php to record messages or times, list a member's
 * conversations, and add, list or remove likes. Each public method builds "key=value&" pairs
 * ending in a type field that names the server action. It runs a new ConversationServerTask with
 * that string and blocks on get() until the reply text returns. The task returns the reply, or
 * logs any failure and returns an empty string.
 */
package com.galbeto.whatsup.facechat.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ConversationConnector {
	
	private static String TAG = "mk_";

	/**
	 * String.valueOf turns a null into the text "null" before encoding, so missing values are sent
	 * as that word.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Sends the map's id as mb_id and caller as receiver_id, then either the message or the time,
	 * with type=insert.
	 */
	public String insertConversation(Map<String, String> param) throws Exception {
		
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
		params.append("receiver_id").append("=").append(encode(param.get("caller"))).append("&");
		
	    // The branch depends on whether the key exists, not on its value. A map with msg mapped to
	    // null sends conversation_msg=null and no time field.
	    if( param.containsKey( "msg" ) ) {
	    	params.append("conversation_msg").append("=").append(encode(param.get("msg"))).append("&");
	    } else {
	    	params.append("conversation_time").append("=").append(encode(param.get("time"))).append("&");
	    }

		params.append("type").append("=").append("insert");

			Log.d( TAG, "params : [" + params.toString() + "]" );

			ConversationServerTask task = new ConversationServerTask();
			String result = task.execute(params.toString()).get();

			return result;
	}
	
	public String getListConversation(String id) throws Exception {
		
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(encode(id)).append("&");
		params.append("type").append("=").append("get_list");
		
		ConversationServerTask task = new ConversationServerTask();
        String result = task.execute(params.toString()).get();
		
		return result;
	}

	/**
	 * Differs from getListConversation only in sending type=get_list_limit; any limit is applied
	 * by the server.
	 */
	public String getListConversationLimit(String id) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(encode(id)).append("&");
		params.append("type").append("=").append("get_list_limit");

		ConversationServerTask task = new ConversationServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}
	
	/**
	 * The receiver is read from the map key "receiver_id" here, while insertConversation reads it
	 * from "caller".
	 */
	public String setLike(Map<String, String> param) throws Exception {
		
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
		params.append("receiver_id").append("=").append(encode(param.get("receiver_id"))).append("&");
		params.append("type").append("=").append("like");
		
		ConversationServerTask task = new ConversationServerTask();
        String result = task.execute(params.toString()).get();
		
		return result;
	}
	
	public String getLikeList(String id) throws Exception {
		
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(encode(id)).append("&");
		params.append("type").append("=").append("like_list");
		
		ConversationServerTask task = new ConversationServerTask();
        String result = task.execute(params.toString()).get();
		
		return result;
	}
	
	/**
	 * The argument is sent as wr_id, whereas the other methods send an id as mb_id.
	 */
	public String deleteLike(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("wr_id").append("=").append(encode(id)).append("&");
		params.append("type").append("=").append("delete_like");
		
		ConversationServerTask task = new ConversationServerTask();
        String result = task.execute(params.toString()).get();
		
		return result;
	}
	
	/**
	 * Writes params[0] to conversation.php as the POST body, reads the reply line by line with
	 * "\n" appended to each, and returns an empty string if any step throws.
	 */
	static class ConversationServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			
			String result = "";
			
			try {
				
				URL url = new URL("http://app-server.example/conversation.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				PrintWriter writer = new PrintWriter(out);
				// All values were URL-encoded, so the default charset of the writer leaves this
				// ASCII body unchanged; the flush that follows sends it before the reply is read.
				writer.write(params[0]);
				writer.flush();
				
				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(in);
				
				StringBuilder builder = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					builder.append(str + "\n");
				}

				out.close();
				in.close();
				
				result = builder.toString();
			} catch (Exception e) {
				Log.e(TAG, "Server connected server error : ", e);
			}
			return result;
		}
	}
	
}
