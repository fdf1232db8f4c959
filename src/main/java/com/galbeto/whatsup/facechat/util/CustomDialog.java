/*
 * Shows a full-screen translucent dialog with a dimmed backdrop, a title, body text, an image and
 * up to two image buttons. Both constructors only store their arguments in fields. onCreate, which
 * runs when the dialog is first shown, inflates the layout, copies the stored title and text into
 * the views, loads the image through Glide and attaches the stored click listeners. Values must
 * therefore be passed at construction, because nothing shown here updates the views afterwards.
 */
package com.galbeto.whatsup.facechat.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.whatsup.facechat.R;

public class CustomDialog extends Dialog {
    private String mTitle, mContent;

    private View.OnClickListener mLeftClickListener, mRightClickListener;
    private ImageButton mLeftButton, mRightButton;
    private TextView mTitleView, mContentView;
    private String mImage;
    private ImageView mImageView;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new LayoutParams replaces the window's attributes and carries only the dim-behind
        // flag, which darkens what lies under the dialog to 80%.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.activity_custom_dialog);

        mTitleView = (TextView) findViewById(R.id.txt_title);
        mContentView = (TextView) findViewById(R.id.txt_content);
        mLeftButton = (ImageButton) findViewById(R.id.btn_left);
        mRightButton = (ImageButton) findViewById(R.id.btn_right);
        mImageView = (ImageView) findViewById(R.id.image_opponent_icon);
        mTitleView.setText(mTitle);
        mContentView.setText(mContent);

        // A missing or too short file name falls back to the placeholder image
        String bmfile = mImage != null ? mImage : "";
        // Suffixes are compared case-sensitively. For "a.jpeg", cut_bmfile is "peg" and
        // cut_bmfile_jpeg is "jpeg", so the jpeg test matches. "photo.PNG" matches nothing and
        // gets the placeholder.
        String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length() - 3, bmfile.length()) : "";
        String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length() - 4, bmfile.length()) : "";

        if (!cut_bmfile.equals("png") && !cut_bmfile.equals("jpg") && !cut_bmfile.equals("bmp") &&
                !cut_bmfile_jpeg.equals("jpeg") && !cut_bmfile.equals("gif")) {
            Glide.with(mContext)
                    .load(R.drawable.empty_photo)
                    .override(400, 300)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mImageView);
        } else {
            // The file name is appended to a fixed remote folder. The image is cached on disk but
            // not in memory, and it is sized to 400 by 300.
            Glide.with(mContext)
                    .load("http://media.example/data/file/" + bmfile)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .override(400, 300)
                    .into(mImageView);
        }


        // A button is wired only if the left listener is set. A right listener given without a
        // left one is never attached, and a button with no listener does nothing when tapped.
        if (mLeftClickListener != null && mRightClickListener != null) {
            mLeftButton.setOnClickListener(mLeftClickListener);
            mRightButton.setOnClickListener(mRightClickListener);
        } else if (mLeftClickListener != null && mRightClickListener == null) {
            mLeftButton.setOnClickListener(mLeftClickListener);
        }
    }

    /**
     * Content and image stay null here, so the text view gets null text and the placeholder image
     * shows; only the left button can get a listener.
     */
    public CustomDialog(Context context, String title, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.mTitle = title;
        this.mLeftClickListener = singleListener;
    }

    public CustomDialog(Context context, String title, String content, String image,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.mTitle = title;
        this.mContent = content;
        this.mImage = image;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }
}
