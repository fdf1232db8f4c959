/*
 * Shows one profile picture enlarged, taking the file name from the Intent extra "fileName". Names
 * with a known image extension are loaded from the file server into the single ImageView; any
 * other name shows a toast and closes the activity.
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

public class LargeImagesActivity extends Activity {

    private ImageView largeImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_image);

        // A missing extra makes fileName null, which throws on length(); the catch logs it and the
        // activity stays open with an empty view.
        try{
            String fileName = getIntent().getStringExtra("fileName");
            Log.d("mk_", "file name : " + fileName);
            largeImage = (ImageView) findViewById(R.id.large_image);

            // A name too short for a cut leaves it empty, so it matches no extension and takes the
            // else branch below.
            String cut_bmfile = fileName.length() >= 3 ? fileName.substring(fileName.length() - 3, fileName.length()) : ""; // 파일 이름 자르기
            String cut_bmfile_jpeg = fileName.length() >= 4 ? fileName.substring(fileName.length() - 4, fileName.length()) : ""; // 파일 이름 자르기 jpeg
            if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg")
                    || cut_bmfile.equals("bmp")
                    || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
                Glide.with(getApplicationContext())
                        .load("http://app-files.example/data/file/" + fileName)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .skipMemoryCache(true)
                            .override(500, 500)
                        .into(largeImage);
            }else{
                Toast.makeText(this,"You need a picture.",
                        Toast.LENGTH_LONG).show();
                // Closes the activity right after the toast, since there is no picture to show.
                finish();
            }
        }catch(Exception e){
            Log.e("mk_", "large image activity error ",e);
        }


    }


}
