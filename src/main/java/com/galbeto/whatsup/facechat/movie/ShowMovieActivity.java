/*
 * Shows one board post and its comments, and lets the member add a comment. The post id comes from
 * the "id" extra and is sent as wr_id. showData fetches the row as JSON through BoardConnector and
 * fills the text views, the photo and the comment list. sendComment posts a new comment and then
 * calls showData again, so the screen always reflects a fresh fetch.
 */
package com.galbeto.whatsup.facechat.movie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.DetailImagesActivity;
import com.galbeto.whatsup.facechat.util.BoardConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One board post (extra "id" = wr_id): subject, content, author, date, its photo and comments,
 * and a field to add a comment.
 */
public class ShowMovieActivity extends AppCompatActivity {

    private static final String TAG = "mk_";

    private String wrId;

    private TextView txtSubject;
    private TextView txtContent;
    private TextView txtAuthor;
    private TextView txtDate;
    private ImageView imgPhoto;
    private ListView commentList;
    private EditText editComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_movie);

        // Null when the extra is missing; it is then sent as the wr_id value unchanged.
        wrId = getIntent().getStringExtra("id");

        txtSubject = (TextView) findViewById(R.id.show_subject);
        txtContent = (TextView) findViewById(R.id.show_content);
        txtAuthor = (TextView) findViewById(R.id.show_author);
        txtDate = (TextView) findViewById(R.id.show_date);
        imgPhoto = (ImageView) findViewById(R.id.show_image);
        commentList = (ListView) findViewById(R.id.show_comments);
        editComment = (EditText) findViewById(R.id.show_comment_input);
        TextView btnSend = (TextView) findViewById(R.id.show_comment_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        showData();
    }

    private void showData() {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("wr_id", wrId);

            BoardConnector conn = new BoardConnector();
            String result = conn.getRowBoard(param);
            Log.d(TAG, "board row : " + result);

            // getString throws on a missing key. For example, a row without "name" fills subject
            // and content, then jumps to the catch and leaves the author, date, photo and comments
            // as they were.
            JSONObject root = new JSONObject(result);
            txtSubject.setText(root.getString("subject"));
            txtContent.setText(root.getString("content"));
            txtAuthor.setText(root.getString("name"));
            txtDate.setText(root.getString("datetime"));
            showPhoto(root.getString("file_name"));

            ArrayList<String> comments = new ArrayList<String>();
            // optJSONArray returns null when "comments" is absent or not an array. In that case
            // the empty list is still bound, clearing any comments shown before.
            JSONArray jarr = root.optJSONArray("comments");
            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    // Each comment becomes one line, such as "name : text (datetime)".
                    comments.add(obj.getString("name") + " : " + obj.getString("content")
                            + " (" + obj.getString("datetime") + ")");
                }
            }
            commentList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, comments));
        } catch (Exception e) {
            Log.e(TAG, "board row error", e);
        }
    }

    private void showPhoto(final String fileName) {
        boolean isImage = false;
        try {
            // The type is judged only by the file-name ending, and case-sensitively, so "a.JPG" is
            // not shown. A name shorter than four characters, or a null one, throws here; that
            // lands in the catch and leaves isImage false.
            String cut_bmfile = fileName.substring(fileName.length() - 3, fileName.length());
            String cut_bmfile_jpeg = fileName.substring(fileName.length() - 4, fileName.length());
            // "a.jpeg" matches through the four-character check because its last three characters
            // are "peg".
            isImage = cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif");
        } catch (Exception e) {
            Log.d(TAG, "no board photo [" + fileName + "]");
        }

        if (isImage) {
            imgPhoto.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load("http://board.example/data/app_board/" + fileName)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .fitCenter()
                    .into(imgPhoto);
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShowMovieActivity.this, DetailImagesActivity.class);
                    // Only the file name is passed; DetailImagesActivity receives nothing else
                    // about the post.
                    intent.putExtra("fileName", fileName);
                    startActivity(intent);
                }
            });
        } else {
            imgPhoto.setVisibility(View.GONE);
            // Clearing the listener keeps a photo from an earlier load from staying tappable after
            // a reload without a photo.
            imgPhoto.setOnClickListener(null);
        }
    }

    private void sendComment() {
        String content = editComment.getText().toString().trim();
        // Trimmed first, so a comment made only of spaces is rejected.
        if (content.length() == 0) {
            Toast.makeText(this, "Enter a comment.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("wr_id", wrId);
            param.put("content", content);
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

            BoardConnector conn = new BoardConnector();
            String result = conn.insertComment(param);
            Log.d(TAG, "insert comment : " + result);
            // The input is cleared only when the insert call returns without throwing, so a failed
            // comment stays editable.
            editComment.setText("");
        } catch (Exception e) {
            Log.e(TAG, "insert comment error", e);
        }
        // Outside the try, so the post is reloaded even when the insert failed.
        showData();
    }
}
