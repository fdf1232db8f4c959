/*
 * Builds URL-encoded form requests for the board, notice, Q&A and exchange endpoints on one
 * server, uploads photos as multipart posts, and returns the server's reply as a string. Most
 * public methods join "key=value&" pairs, end them with a "type" field that names the server-side
 * action, and pass the string to a new AsyncTask subclass. That subclass's doInBackground posts
 * the string to a fixed URL. The caller blocks on get(), so each method returns only after the
 * round trip. The tasks share only the static log tag, and every exception inside a task is logged
 * and becomes an empty string.
 */
package com.galbeto.whatsup.facechat.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class BoardConnector {
	
	/**
	 * Log tag used by the outer class and by every nested task, which read it through their
	 * enclosing class.
	 */
	private static String TAG = "mk_";

	/**
	 * Percent-encodes one form value as UTF-8. String.valueOf turns a null into the text "null",
	 * so a key missing from the caller's map is sent as that word rather than failing: a map
	 * without "fileName" yields wr_1=null.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Sends the map's subject, content, id and fileName as wr_subject, wr_content, mb_id and wr_1,
	 * with type=insert, to board.php.
	 */
	public String insertBoard(Map<String, String> param) throws Exception {

		// A trailing & follows every pair except the final type pair, giving a body such as
		// wr_subject=Hi&...&type=insert; a new field must go before type or bring its own
		// separator.
		StringBuffer params = new StringBuffer();
		params.append("wr_subject").append("=").append(encode(param.get("subject"))).append("&");
        params.append("wr_content").append("=").append(encode(param.get("content"))).append("&");
        params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
        params.append("wr_1").append("=").append(encode(param.get("fileName"))).append("&");
		params.append("type").append("=").append("insert");

			BoardServerTask task = new BoardServerTask();
			// A new task is made for each call because an AsyncTask instance can be executed only
			// once. get() blocks this thread until doInBackground returns, and network errors come
			// back as an empty string because the task catches them itself.
			String result = task.execute(params.toString()).get();

			return result;
	}

    /**
     * Uses the same endpoint as insertBoard, but identifies the post by the map's wr_id, sends
     * type=update and includes no member id.
     */
    public String updateBoard(Map<String, String> param) throws Exception {

        StringBuffer params = new StringBuffer();
        params.append("wr_subject").append("=").append(encode(param.get("subject"))).append("&");
        params.append("wr_content").append("=").append(encode(param.get("content"))).append("&");
        params.append("wr_id").append("=").append(encode(param.get("wr_id"))).append("&");
        params.append("type").append("=").append("update");

        BoardServerTask task = new BoardServerTask();
        String result = task.execute(params.toString()).get();

        return result;
    }

    /**
     * Sends only the post's wr_id with type=delete to board.php.
     */
    public String deleteBoard(Map<String, String> param) throws Exception {

        StringBuffer params = new StringBuffer();
        params.append("wr_id").append("=").append(encode(param.get("wr_id"))).append("&");
        params.append("type").append("=").append("delete");

        BoardServerTask task = new BoardServerTask();
        String result = task.execute(params.toString()).get();

        return result;
    }

	/**
	 * Requests one page of board.php rows; the page value is passed through as text, so a missing
	 * key sends page=null.
	 */
	public String getListBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("page").append("=").append(encode(param.get("page"))).append("&");
		params.append("type").append("=").append("get_list");

		BoardServerTask task = new BoardServerTask();
        String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Posts to notice.php rather than board.php and adds a gender filter. Both the request body
	 * and the reply are written to the debug log after the call returns.
	 */
	public String getNoticeListBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("page").append("=").append(encode(param.get("page"))).append("&");
		params.append("gender").append("=").append(encode(param.get("gender"))).append("&");
		params.append("type").append("=").append("get_list");

		NoticeBoardServerTask task = new NoticeBoardServerTask();
		String result = task.execute(params.toString()).get();
		Log.d("dev_param", params.toString());
		Log.d("dev_reslut", result);

		return result;
	}

	/**
	 * Fetches a single post by wr_id with type=get_row from board.php.
	 */
	public String getRowBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("wr_id").append("=").append(encode(param.get("wr_id"))).append("&");
		params.append("type").append("=").append("get_row");

		BoardServerTask task = new BoardServerTask();
        String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Sends type=get_row through NoticeBoardServerTask, so this request goes to notice.php, not
	 * QnaBoard.php.
	 */
	public String getQnaRowBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("wr_id").append("=").append(encode(param.get("wr_id"))).append("&");
		params.append("type").append("=").append("get_row");

		NoticeBoardServerTask task = new NoticeBoardServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * The map's wr_id is sent as parent_id and the author as mb_id. The type insert_comment
	 * selects comment storage on board.php instead of a new post.
	 */
	public String insertComment(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("parent_id").append("=").append(encode(param.get("wr_id"))).append("&");
        params.append("wr_content").append("=").append(encode(param.get("content"))).append("&");
        params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
		params.append("type").append("=").append("insert_comment");

			BoardServerTask task = new BoardServerTask();
			String result = task.execute(params.toString()).get();

			return result;
	}

	/**
	 * Uses the same four fields and type=insert as insertBoard, but QnaBoardServerTask posts them
	 * to QnaBoard.php.
	 */
	public String insertQnaBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("wr_subject").append("=").append(encode(param.get("subject"))).append("&");
		params.append("wr_content").append("=").append(encode(param.get("content"))).append("&");
		params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
		params.append("wr_1").append("=").append(encode(param.get("fileName"))).append("&");
		params.append("type").append("=").append("insert");

		QnaBoardServerTask task = new QnaBoardServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * Map keys are renamed to the server's field names: money→ca_name, bank_name→wr_subject,
	 * bank_account→wr_content, name→wr_name, number→wr_1, phone→wr_2 and id→mb_id.
	 */
	public String insertExchangeBoard(Map<String, String> param) throws Exception {

		StringBuffer params = new StringBuffer();
		params.append("ca_name").append("=").append(encode(param.get("money"))).append("&");
		params.append("wr_subject").append("=").append(encode(param.get("bank_name"))).append("&");
		params.append("wr_content").append("=").append(encode(param.get("bank_account"))).append("&");
		params.append("wr_name").append("=").append(encode(param.get("name"))).append("&");
		params.append("wr_1").append("=").append(encode(param.get("number"))).append("&");
		params.append("wr_2").append("=").append(encode(param.get("phone"))).append("&");
		params.append("mb_id").append("=").append(encode(param.get("id"))).append("&");
		params.append("type").append("=").append("insert");

		ExchangeBoardServerTask task = new ExchangeBoardServerTask();
		String result = task.execute(params.toString()).get();

		return result;
	}

	/**
	 * The three strings are passed by position, and BoardFileTask reads them as params[0] (local
	 * path), params[1] (filename sent) and params[2] (member id), so their order matters. The
	 * result looks like "result code : 200//<body>", or is empty if anything failed.
	 */
	public String fileUpload(String path, String fileName, String id) throws Exception {

		BoardFileTask task = new BoardFileTask();
        String result = task.execute(path, fileName, id).get();

		return result;
	}

	/**
	 * Same positional arguments and result format as fileUpload, but the file goes to
	 * QnaBoard.php.
	 */
	public String fileUploadqna(String path, String fileName, String id) throws Exception {

		BoardFileTaskQnA task = new BoardFileTaskQnA();
		String result = task.execute(path, fileName, id).get();

		return result;
	}

	/**
	 * Streams one local file to QnaBoard.php as a multipart/form-data POST with three parts and
	 * returns the status code joined to the reply body.
	 */
	static class BoardFileTaskQnA extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String result = "";

			// The boundary separating parts; it must match the one declared in the Content-Type
			// header and must not occur inside the file bytes.
			String boundary = "*****b*o*u*n*d*a*r*y*****";
			String CRLF = "\r\n";
			String twoHyphens = "--";

			try {
				String type = "image/jpeg";
				// The file is opened before any connection, so a missing path throws here and the
				// catch returns an empty result without sending a request.
				File file = new File(params[0]);
				FileInputStream fis = new FileInputStream(file);
				URL url = new URL("http://app-server.example/QnaBoard.php");
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				conn.connect();
				DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
				// Each part starts with --boundary and CRLF, then its header, a blank CRLF line
				// and the value. The parts run in this order: type=file_upload, mb_id, then the
				// photo.
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes("Content-Disposition: form-data; name=\"type\"" + CRLF );
				out.writeBytes(CRLF);
				out.writeBytes( "file_upload" );
				out.writeBytes(CRLF);
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes( "Content-Disposition: form-data; name=\"mb_id\"" + CRLF );
				out.writeBytes(CRLF);
				// The id and the filename header are written through getBytes("UTF-8") because
				// writeBytes keeps only the low byte of each char and would garble non-ASCII text.
				out.write( params[2].getBytes("UTF-8") );
				out.writeBytes(CRLF);
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.write( ( "Content-Disposition: form-data; name=\"photo\";filename=\"" + params[1] + "\"" + CRLF ).getBytes("UTF-8") );
				// Every upload is labelled image/jpeg, whatever the file holds.
				out.writeBytes("Content-Type: " + type + CRLF );
				out.writeBytes(CRLF);

				// Copies the file in chunks of at most 1024 bytes, sized by available(). For a
				// 2500-byte file the reads return 1024, 1024 and 452; available() then gives 0,
				// the read asks for 0 bytes and returns 0, and the loop ends. An empty file gets a
				// zero-length buffer and writes no data.
				int bytesAvailable = fis.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];

				int bytesRead = fis.read(buffer, 0, bufferSize);

				while( bytesRead > 0 ) {
					out.write( buffer, 0, bytesRead );
					bytesAvailable = fis.available();
					bufferSize = Math.min( bytesAvailable, maxBufferSize );
					bytesRead = fis.read( buffer, 0, bufferSize );
				}
				fis.close();


				out.writeBytes(CRLF);
				// The closing delimiter adds two hyphens after the boundary, which ends the
				// multipart body.
				out.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);

				out.flush();
				out.close();

				// The status is read only after the output stream is flushed and closed, so the
				// whole body is sent first.
				int responseCode=conn.getResponseCode();
				// getInputStream throws for error statuses (400 and above), so such replies end in
				// the catch and an empty result.
				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader( in );

				StringBuilder builder = new StringBuilder();
				String str;
				while( ( str = reader.readLine() ) != null ) {
					// readLine strips line endings, so "\n" is put back after each line, and a
					// non-empty body always ends with one.
					builder.append( str + "\n" );
				}
				in.close();

				// For a status of 200 and a body of OK, this gives "result code : 200//OK\n".
				result = "result code : " + Integer.toString( responseCode ) + "//" + builder.toString();

			} catch(Exception e) {
				Log.e( TAG, "Server connected server error : ", e );
			}

			return result;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute( str );

		}
	}

	/**
	 * Does the same multipart upload as BoardFileTaskQnA but posts to board.php, so a change to
	 * the part layout has to be made in both classes.
	 */
	static class BoardFileTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String result = "";

			String boundary = "*****b*o*u*n*d*a*r*y*****";
			String CRLF = "\r\n";
			String twoHyphens = "--";

			try {
				String type = "image/jpeg";
				File file = new File(params[0]);
				FileInputStream fis = new FileInputStream(file);
				URL url = new URL("http://app-server.example/board.php");
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				conn.connect();
				DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes("Content-Disposition: form-data; name=\"type\"" + CRLF );
				out.writeBytes(CRLF);
				out.writeBytes( "file_upload" );
				out.writeBytes(CRLF);
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.writeBytes( "Content-Disposition: form-data; name=\"mb_id\"" + CRLF );
				out.writeBytes(CRLF);
				out.write( params[2].getBytes("UTF-8") );
				out.writeBytes(CRLF);
				out.writeBytes(twoHyphens + boundary + CRLF);
				out.write( ( "Content-Disposition: form-data; name=\"photo\";filename=\"" + params[1] + "\"" + CRLF ).getBytes("UTF-8") );
				out.writeBytes("Content-Type: " + type + CRLF );
				out.writeBytes(CRLF);

				int bytesAvailable = fis.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];

				int bytesRead = fis.read(buffer, 0, bufferSize);

				while( bytesRead > 0 ) {
					out.write( buffer, 0, bytesRead );
					bytesAvailable = fis.available();
					bufferSize = Math.min( bytesAvailable, maxBufferSize );
					bytesRead = fis.read( buffer, 0, bufferSize );
				}
				fis.close();


				out.writeBytes(CRLF);
				out.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);

				out.flush();
				out.close();

				int responseCode=conn.getResponseCode();
				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader( in );

				StringBuilder builder = new StringBuilder();
				String str;
				while( ( str = reader.readLine() ) != null ) {
					builder.append( str + "\n" );
				}
				in.close();

				result = "result code : " + Integer.toString( responseCode ) + "//" + builder.toString();

			} catch(Exception e) {
				Log.e( TAG, "Server connected server error : ", e );
			}

			return result;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute( str );

		}
	}

	/**
	 * Posts the prebuilt form string in params[0] to ExchangeBoard.php. It returns the reply with
	 * "\n" after each line, or an empty string after logging any failure.
	 */
	static class ExchangeBoardServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String result = "";

			try {

				URL url = new URL("http://app-server.example/ExchangeBoard.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				// Every value was URL-encoded beforehand, so the body is plain ASCII and the
				// writer's default charset does not change the bytes sent.
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				PrintWriter writer = new PrintWriter(out);
				writer.write(params[0]);
				// flush moves text still held in the writers onto the connection before the reply
				// is requested.
				writer.flush();

				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader reader = new BufferedReader(in);

				StringBuilder builder = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					builder.append(str + "\n");
				}

				// The writer stays open until the reply has been read; closing it afterwards only
				// releases the stream.
				out.close();
				in.close();

				result = builder.toString();
			} catch (Exception e) {
				Log.e(TAG, "Server connected server error : ", e);
			}

			return result;
		}
	}

	/**
	 * Uses the same post-and-read steps as ExchangeBoardServerTask, aimed at QnaBoard.php;
	 * insertQnaBoard is its only user.
	 */
	static class QnaBoardServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String result = "";

			try {

				URL url = new URL("http://app-server.example/QnaBoard.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				PrintWriter writer = new PrintWriter(out);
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


	/**
	 * Posts to notice.php; getNoticeListBoard and getQnaRowBoard both use it.
	 */
	static class NoticeBoardServerTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String result = "";

			try {

				URL url = new URL("http://app-server.example/notice.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				PrintWriter writer = new PrintWriter(out);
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

	/**
	 * Posts to board.php; the insert, update, delete, list, single-row and comment methods all go
	 * through it.
	 */
	static class BoardServerTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";

            try {

                URL url = new URL("http://app-server.example/board.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                PrintWriter writer = new PrintWriter(out);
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
