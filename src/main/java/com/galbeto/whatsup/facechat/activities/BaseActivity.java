/*
 * Base activity for the app's screens; each subclass names the view that its snackbars attach to.
 */
package com.galbeto.whatsup.facechat.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract View getSnackbarAnchorView();
}
