package com.dorrorix.screeneditor.helper;

import android.net.Uri;

/** One screenshot file of the gallery and the viewer. */
public class GalleryImage {
    private Uri imageUri;

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }
}
