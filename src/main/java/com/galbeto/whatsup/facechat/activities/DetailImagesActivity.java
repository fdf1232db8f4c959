/*
 * Viewer for one board image named by the "fileName" extra; names with a recognised image suffix
 * load remotely, any other name ends the screen with a toast.
 */
package com.galbeto.whatsup.facechat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.whatsup.facechat.R;

public class DetailImagesActivity extends Activity {

    private ImageView largeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_image);
        try {
            String fileName = getIntent().getStringExtra("fileName");
            Log.d("mk_", "file name : " + fileName);

            largeImage = (ImageView) findViewById(R.id.large_image);

            // Same suffix rule as the profile dialogs: png, jpg, bmp, gif or jpeg, case-sensitive.
            String cut_bmfile = fileName.length() >= 3 ? fileName.substring(fileName.length() - 3, fileName.length()) : "";
            String cut_bmfile_jpeg = fileName.length() >= 4 ? fileName.substring(fileName.length() - 4, fileName.length()) : "";
            if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                // Resized to 500x500 and not kept in the memory cache.
                Glide.with(getApplicationContext()).load("http://images.example/data/app_board/" + fileName).diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true).override(500, 500).into(largeImage);
            } else {
                Toast.makeText(this, "no picture", Toast.LENGTH_LONG).show();
                finish();
            }


        } catch (Exception e) {
            // A missing extra leaves fileName null and throws at length(); the error is only
            // logged and the activity stays open with an empty image.
            Log.e("mk_", "large image activity error ", e);
        }
    }

}
