/*
 * Creates a board post from a subject, a content text and an optional photo. Tapping the image
 * launches a content picker. onActivityResult copies the chosen item into a cache file and reports
 * it through the OnImagePickedListener callbacks, which store it in pickedFile and preview it.
 * submit then uses that file: it uploads the photo under a generated name first, inserts the post
 * with that name, and closes the screen on success.
 */
package com.galbeto.whatsup.facechat.movie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.sample.core.utils.constant.MimeType;
import com.galbeto.sample.core.utils.imagepick.OnImagePickedListener;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.BoardConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a board post: subject and content, with an optional photo picked from the device that is
 * uploaded before the post is inserted.
 */
public class AddNewMovieActivity extends AppCompatActivity implements OnImagePickedListener {

    private static final String TAG = "mk_";
    /**
     * onActivityResult ignores results that do not carry this code.
     */
    private static final int REQUEST_PICK_IMAGE = 2001;

    private EditText editSubject;
    private EditText editContent;
    private ImageView imgPhoto;
    /**
     * Stays null until a pick succeeds. A later successful pick replaces it, and a cancelled or
     * failed pick leaves it unchanged.
     */
    private File pickedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_movie);

        editSubject = (EditText) findViewById(R.id.add_subject);
        editContent = (EditText) findViewById(R.id.add_content);
        imgPhoto = (ImageView) findViewById(R.id.add_image);
        TextView btnSubmit = (TextView) findViewById(R.id.add_submit);
        TextView btnCancel = (TextView) findViewById(R.id.add_cancel);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets any content provider offer an
                // image; the result is a content Uri, not a file path.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(MimeType.IMAGE_MIME);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled picker or a result without a Uri goes to onImagePickClosed, which only logs.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onImagePickClosed(requestCode);
            return;
        }
        try {
            // The content is copied to a real File first because the upload needs a file path. Any
            // exception while copying goes to onImagePickError and keeps the previous pick.
            onImagePicked(requestCode, copyToCache(data.getData()));
        } catch (Exception e) {
            onImagePickError(requestCode, e);
        }
    }

    private File copyToCache(Uri uri) throws Exception {
        // The timestamp keeps successive picks from overwriting each other. The name always ends
        // in .jpg whatever the source type.
        File file = new File(getCacheDir(), "board_pick_" + System.currentTimeMillis() + ".jpg");
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    @Override
    public void onImagePicked(int requestCode, File imageFile) {
        Log.d(TAG, "picked photo : " + imageFile.getAbsolutePath());
        pickedFile = imageFile;
        // Glide shows the local copy center-cropped, as a preview of what will be uploaded.
        Glide.with(this).load(imageFile).centerCrop().into(imgPhoto);
    }

    @Override
    public void onImagePickClosed(int requestCode) {
        Log.d(TAG, "photo pick closed");
    }

    @Override
    public void onImagePickError(int requestCode, Exception e) {
        Log.e(TAG, "photo pick error", e);
        Toast.makeText(this, "The photo could not be read.", Toast.LENGTH_SHORT).show();
    }

    private void submit() {
        String subject = editSubject.getText().toString().trim();
        String content = editContent.getText().toString().trim();
        // Checked after trimming, so a subject or content made only of spaces counts as empty.
        if (subject.length() == 0 || content.length() == 0) {
            Toast.makeText(this, "Enter a subject and content.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The saved member's login is used both as the post author id and as the prefix of the
        // uploaded file name.
        String login = SharedPrefsHelper.getInstance().getQbUser().getLogin();
        try {
            BoardConnector conn = new BoardConnector();
            String fileName = "";
            if (pickedFile != null) {
                // For example, login member1 picking at time 1500000000000 gives
                // member1_1500000000000.jpg.
                fileName = login + "_" + System.currentTimeMillis() + ".jpg";
                String upload = conn.fileUpload(pickedFile.getAbsolutePath(), fileName, login);
                // The upload reply is only logged; the insert below runs whatever it says.
                Log.d(TAG, "board file upload : " + upload);
            }

            Map<String, String> param = new HashMap<String, String>();
            param.put("subject", subject);
            param.put("content", content);
            param.put("id", login);
            // An empty file name marks a post with no photo.
            param.put("fileName", fileName);
            String result = conn.insertBoard(param);
            Log.d(TAG, "board insert : " + result);

            Toast.makeText(this, "Your post was added.", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Log.e(TAG, "board insert error", e);
            Toast.makeText(this, "The post could not be added.", Toast.LENGTH_SHORT).show();
        }
    }
}
