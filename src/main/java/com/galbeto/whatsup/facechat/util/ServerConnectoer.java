/*
 * Client for one HTTP endpoint that every request in the class goes to. Each public method except
 * fileUpload encodes its arguments as a URL-encoded form body whose type field names the server
 * action, then runs a fresh ServerTask and waits on get() for the response text. fileUpload
 * instead runs ServerFileTask, which streams a local file as a multipart/form-data POST. Both
 * tasks do their network work in doInBackground and catch every exception, logging it and
 * returning an empty string, so callers see "" on failure. rankList alone parses the reply,
 * turning a JSON array into Member objects; the other methods hand back the raw body.
 */
package com.galbeto.whatsup.facechat.util;

import android.os.AsyncTask;
import android.util.Log;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.model.Member;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnectoer {

	/**
	 * Log tag both tasks use when a request throws; the other log calls in the class pass their
	 * own literal tags.
	 */
	private static String TAG = "mk_";

	/**
	 * URL-encodes any value as UTF-8 for a form body, with spaces becoming + and reserved
	 * characters becoming percent escapes, so "a b&c" becomes "a+b%26c". String.valueOf turns a
	 * null map lookup into the text "null", so a missing key is sent as that word rather than
	 * failing.
	 */
	private static String formValue(Object value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Multipart upload task. params must hold the file path, the file name reported to the server
	 * and the member id, in that order. An array shorter than three throws inside the try and
	 * yields "".
	 */
	static class ServerFileTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// The boundary has to match the one declared in the Content-Type header below, and
			// must not occur inside the file bytes, or the server will split the body in the wrong
			// places.
			String boundary = "*****b*o*u*n*d*a*r*y*****";
			String CRLF = "\r\n";
			String twoHyphens = "--";

			try {

				String request = "http://server.example/api.php";
				String type = "image/jpeg";

				File file = new File(params[0]);
				FileInputStream fis = new FileInputStream(file);

				URL url = new URL(request);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				conn.connect();

				// Each part opens with -- plus the boundary plus CRLF, followed by its headers, an
				// empty line and then the value.
				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());

				// type
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes("Content-Disposition: form-data; name=\"type\""
						+ CRLF);
				out.writeBytes(CRLF);
				// Fixed value that marks this request as a file upload, in the same type field the
				// form requests use to name their action.
				out.writeBytes("file_upload");
				out.writeBytes(CRLF);

				// id
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes("Content-Disposition: form-data; name=\"mb_id\""
						+ CRLF);
				out.writeBytes(CRLF);
				// writeBytes keeps only the low byte of each char. The id and file name may hold
				// non-ASCII text, so they are encoded to UTF-8 and written as raw bytes instead.
				out.write(params[2].getBytes("UTF-8"));
				out.writeBytes(CRLF);

				// file
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.write(("Content-Disposition: form-data; name=\"photo\";filename=\""
						+ params[1] + "\"" + CRLF).getBytes("UTF-8"));
				out.writeBytes("Content-Type: " + type + CRLF);
				out.writeBytes(CRLF);
				// Copies the file in chunks of at most 1024 bytes, sized by available(). For a
				// 2500-byte file the reads return 1024, 1024 and 452; then available() is 0, the
				// requested length is 0, read returns 0 and the loop stops. An empty file
				// allocates a zero-length buffer and writes no data.
				int bytesAvailable = fis.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];
				int bytesRead = fis.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					out.write(buffer, 0, bytesRead);
					bufferSize = Math.min(fis.available(), maxBufferSize);
					bytesRead = fis.read(buffer, 0, bufferSize);
				}
				fis.close();
				// CRLF ends the file part. The closing delimiter adds a trailing -- after the
				// boundary to mark the end of the body.
				out.writeBytes(CRLF);

				// form end
				out.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);
				out.flush();
				out.close();

				// response ready
				int responseCode = conn.getResponseCode();
				InputStreamReader in = new InputStreamReader(
						conn.getInputStream());
				BufferedReader reader = new BufferedReader(in);
				StringBuilder builder = new StringBuilder();

				String str;
				while ((str = reader.readLine()) != null) {
					builder.append(str + "\n");
				}
				in.close();

				// On success the result reads like "result code : 200//" followed by the response
				// lines, each ending in a newline.
				result = "result code : " + Integer.toString(responseCode) + "//" +  builder.toString();

			} catch (Exception e) {
				Log.e(TAG, "Server connected server error : ", e);
			}
			return result;
		}

		/**
		 * Adds nothing to the base class; callers receive the result through get() instead.
		 */
		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
		}
	}

	/**
	 * Form POST task. params[0] is the already encoded body, written as-is to the same endpoint
	 * the upload uses.
	 */
	static class ServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String Url = "http://server.example/api.php";

			try {
				URL url = new URL(Url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				OutputStreamWriter out = new OutputStreamWriter(
						conn.getOutputStream());
				PrintWriter writer = new PrintWriter(out);
				// flush pushes the body through both writers before the response is requested.
				// getInputStream then completes the request and waits for the reply.
				writer.write(params[0]);
				writer.flush();

				InputStreamReader in = new InputStreamReader(
						conn.getInputStream());
				BufferedReader reader = new BufferedReader(in);
				StringBuilder builder = new StringBuilder();
				String str;
				// Every response line gets a newline appended, so even a one-line reply comes back
				// with a trailing newline.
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

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
		}

	}

	/**
	 * Blocks the calling thread until the upload task finishes. It returns that task's "result
	 * code : ...//body" text, or "" if the upload failed. A new task is built per call because an
	 * AsyncTask instance may execute only once.
	 */
	public String fileUpload(String path, String fileName, String id)
			throws Exception {

		ServerFileTask task = new ServerFileTask();
		// get() rethrows an interruption or a failure of the task as checked exceptions, which is
		// why the method declares throws Exception.
		String result = task.execute(path, fileName, id).get();

		return result;
	}

	/**
	 * Registers a member. It maps the caller's keys to the server's field names, so gender becomes
	 * mb_sex, subject becomes mb_profile and userId becomes user_id, and finishes with
	 * type=member. Any key absent from the map is sent as the text null.
	 */
	public String joinMember(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("mb_password").append("=").append(formValue(param.get("password")))
				.append("&");
		params.append("mb_name").append("=").append(formValue(param.get("name")))
				.append("&");
		params.append("mb_sex").append("=").append(formValue(param.get("gender")))
				.append("&");
		params.append("mb_age").append("=").append(formValue(param.get("age")))
				.append("&");
		params.append("mb_profile").append("=").append(formValue(param.get("subject")))
				.append("&");
		params.append("mb_local").append("=").append(formValue(param.get("local")))
				.append("&");
		params.append("mb_lat").append("=").append(formValue(param.get("lat")))
				.append("&");
		params.append("mb_lon").append("=").append(formValue(param.get("lon")))
				.append("&");
		params.append("mb_signature").append("=")
				.append(formValue(param.get("userSignature"))).append("&");
		params.append("user_id").append("=").append(formValue(param.get("userId")))
				.append("&");
		params.append("app_id").append("=").append(formValue(param.get("appId")))
				.append("&");
		params.append("user_file").append("=").append(formValue(param.get("userFile")))
				.append("&");
		params.append("mb_nation").append("=").append(formValue(param.get("nation")))
				.append("&");
		params.append("mb_recommend").append("=").append(formValue(param.get("recommend")))
				.append("&");
		params.append("mb_token").append("=").append(formValue(param.get("token")))
				.append("&");
		params.append("mb_memo").append("=").append(formValue(param.get("memo")))
				.append("&");
		// The action field closes the body, so it is the one field appended without a trailing &.
		params.append("type").append("=").append("member");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Only the id is sent with the member_login action; the reply text is returned unparsed.
	 */
	public String loginMember(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("type").append("=").append("member_login");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Unfiltered page of the member list: pages and mb_id plus type=list.
	 */
	public String list(String id, String page) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("pages").append("=").append(formValue(page)).append("&");
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("list");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Same list action with subject, gender and sort filters added. The reply is also written to
	 * the debug log before it is returned.
	 */
	public String list(String selectsub, String gender, String id,
			String sort, String page) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("pages").append("=").append(formValue(page)).append("&");
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("subject").append("=").append(formValue(selectsub)).append("&");
		params.append("gender").append("=").append(formValue(gender)).append("&");
		params.append("sort").append("=").append(formValue(sort)).append("&");
		params.append("type").append("=").append("list");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();
		Log.d("baek_list", result);

		return result;
	}

	/**
	 * Requests a ranking page and parses the reply as a JSON array of member objects, kept in
	 * server order. page is an int, so it is appended as plain digits with no encoding.
	 */
	public ArrayList<Member> rankList(String id, int page) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("pages").append("=").append(page).append("&");
		params.append("type").append("=").append("rank_list");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();
		Log.d("mk_", result);

		ArrayList<Member> memberList = new ArrayList<Member>();

		// If the task failed, result is "" and the JSONArray constructor throws JSONException,
		// which propagates to the caller instead of producing an empty list.
		JSONArray jarr = new JSONArray(result);

		for (int i = 0; i < jarr.length(); i++) {
			JSONObject obj = jarr.getJSONObject(i);

			Log.d("mk_", "name : " + obj.getString("name"));

			// getString throws JSONException for any absent key, so every object must carry all of
			// these fields or the whole call fails. Numeric JSON values such as age or point are
			// returned as their string form.
			Member mem = new Member();
			mem.setName(obj.getString("name"));
			mem.setAge(obj.getString("age"));
			mem.setSubject(obj.getString("subject"));
			mem.setLocal(obj.getString("local"));
			mem.setUserId(obj.getString("user_id"));
			mem.setFileName(obj.getString("file_name"));
			mem.setPoint(obj.getString("point"));
			mem.setLon(obj.getString("lon"));
			mem.setLat(obj.getString("lat"));
			mem.setGender(obj.getString("gender"));
			mem.setLike(obj.getString("like"));
			mem.setNation(obj.getString("nation"));
			mem.setSignature(obj.getString("signature"));
			mem.setProfile(obj.getString("profile"));
			mem.setStatus(obj.getString("status"));
			Log.d("baek_sig", obj.getString("signature"));

			memberList.add(mem);
		}

		return memberList;
	}

	/**
	 * Only the receiver id is sent with the like action; the sender does not appear in the body.
	 */
	public String like(String recevierId) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("receiver_id").append("=").append(formValue(recevierId))
				.append("&");
		params.append("type").append("=").append("like");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends the member id with the use_video_chat action and returns the raw reply.
	 */
	public String useVideoChat(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("use_video_chat");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}
	/**
	 * Same body as the one-argument form but with the use_video_chat2 action.
	 */
	public String useVideoChat(String id, String type) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("use_video_chat2");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Picks the action from the amount string: "8000" maps to gift_point_8000, and likewise for
	 * 40000, 80000 and 160000. Any other value adds no type field and leaves the body ending in &.
	 * A null type throws NullPointerException at equals. conversation_time is read from the shared
	 * preferences singleton, so it carries whatever another part of the app last stored there.
	 */
	public String giftPoint(String id, String receiverId, String type)
			throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("receiver_id").append("=").append(formValue(receiverId)).append("&");
		params.append("conversation_time").append("=").append(formValue(SharedPrefsHelper.getInstance().get("conversation_time"))).append("&");

		if (type.equals("8000")) {
			params.append("type").append("=").append("gift_point_8000");
		} else if (type.equals("40000")) {
			params.append("type").append("=").append("gift_point_40000");
		} else if (type.equals("80000")) {
			params.append("type").append("=").append("gift_point_80000");
		} else if (type.equals("160000")) {
			params.append("type").append("=").append("gift_point_160000");
		}

		Log.d("mk_", "gift point : [" + params.toString() + "]");
		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Single-argument overload: the receiver id is sent as mb_id, with the receive_point_500
	 * action.
	 */
	public String giftPoint(String receiverId) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(receiverId)).append("&");
		params.append("type").append("=").append("receive_point_500");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends use_chat for the member id and returns the raw reply.
	 */
	public String createChat(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("use_chat");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Looks the member up by user_id rather than by mb_id.
	 */
	public String getMember(String userId) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("user_id").append("=").append(formValue(userId)).append("&");
		params.append("type").append("=").append("get_member");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Returns the raw get_point reply for the member id.
	 */
	public String getPoint(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("get_point");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Returns the raw get_point_list reply for the member id.
	 */
	public String getPointList(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("get_point_list");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Profile update. Like joinMember it renames keys, for example subject to mb_profile, and it
	 * adds tel and push. The reply is logged before it is returned.
	 */
	public String updateMember(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("mb_name").append("=").append(formValue(param.get("name")))
				.append("&");
		params.append("mb_profile").append("=").append(formValue(param.get("subject")))
				.append("&");
		params.append("mb_age").append("=").append(formValue(param.get("age")))
				.append("&");
		params.append("mb_local").append("=").append(formValue(param.get("local")))
				.append("&");
		params.append("user_file").append("=").append(formValue(param.get("userFile")))
				.append("&");
		params.append("mb_tel").append("=").append(formValue(param.get("tel")))
				.append("&");
		params.append("mb_push").append("=").append(formValue(param.get("push")))
				.append("&");
		params.append("mb_signature").append("=")
				.append(formValue(param.get("userSignature"))).append("&");
		params.append("mb_nation").append("=").append(formValue(param.get("nation")))
				.append("&");
		params.append("type").append("=").append("update_member");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();
		Log.d("mk_result", result);
		return result;
	}

	/**
	 * Point purchase. With a first_check key the body carries that flag; otherwise it carries
	 * signature, json and a fixed description.
	 */
	public String chargePoint(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("mb_certify").append("=").append(formValue(param.get("paycheck")))
				.append("&");
		params.append("point").append("=").append(formValue(param.get("point")))
				.append("&");

		if (param.containsKey("first_check")) {
			params.append("first_check").append("=")
					.append(formValue(param.get("first_check"))).append("&");
		} else {
			// signature is encoded with URLEncoder directly rather than through formValue, so a
			// missing signature throws NullPointerException instead of being sent as null.
			params.append("signature").append("=")
					.append(URLEncoder.encode(param.get("signature"), "UTF-8"))
					.append("&");
			params.append("json").append("=").append(formValue(param.get("json")))
					.append("&");
			params.append("description").append("=").append("WHATSUP")
					.append("&");
		}

		params.append("type").append("=").append("charge_point");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends lat and lon as mb_lat and mb_lon with the update_location action.
	 */
	public String updateGps(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_lat").append("=").append(formValue(param.get("lat"))).append("&");
		params.append("mb_lon").append("=").append(formValue(param.get("lon"))).append("&");
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("type").append("=").append("update_location");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	public String getGender(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("type").append("=").append("get_gender");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * The map's flag becomes call_flag. callStop sends the same pair plus conversation_time and
	 * receiver_id.
	 */
	public String callStart(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("call_flag").append("=").append(formValue(param.get("flag")))
				.append("&");
		params.append("type").append("=").append("call_start");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	public String callStop(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("call_flag").append("=").append(formValue(param.get("flag")))
				.append("&");
		params.append("conversation_time").append("=").append(formValue(param.get("conversation_time")))
				.append("&");
		params.append("receiver_id").append("=").append(formValue(param.get("receiver_id")))
				.append("&");
		params.append("type").append("=").append("call_stop");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * The map's caller entry is sent as receiver_id and time as time, with the close_call action.
	 */
	public String closeCall(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("time").append("=").append(formValue(param.get("time"))).append("&");
		params.append("receiver_id").append("=").append(formValue(param.get("caller"))).append("&");
		params.append("type").append("=").append("close_call");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends the member id and the token with the add_token action.
	 */
	public String addToken(Map<String, String> param) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("mb_token").append("=").append(formValue(param.get("token")))
				.append("&");
		params.append("type").append("=").append("add_token");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends member_logout for the id and returns the raw reply.
	 */
	public String memberLogout(String id) throws Exception {
		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("member_logout");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends admin_memo for the id and returns the raw reply.
	 */
	public String adminMemo(String id) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(id)).append("&");
		params.append("type").append("=").append("admin_memo");

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Here the action is not fixed: the map's type value is encoded and sent as the type field, so
	 * the caller picks the server action.
	 */
	public String chatPush(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("mb_id").append("=").append(formValue(param.get("id"))).append("&");
		params.append("receiver_id").append("=").append(formValue(param.get("receiver_id"))).append("&");
		params.append("type").append("=").append(formValue(param.get("type")));

		ServerTask task = new ServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}
}
