/*
 * Callbacks for an image pick, keyed by request code: picked file, closed, or error.
 */
package com.galbeto.sample.core.utils.imagepick;

import java.io.File;

public interface OnImagePickedListener {

    void onImagePicked(int requestCode, File imageFile);

    void onImagePickClosed(int requestCode);

    void onImagePickError(int requestCode, Exception e);
}
