// Stand-in for Android Image Cropper (com.theartofdev.edmodo:android-image-cropper, not served
// here), written from its callers: only the guideline setting the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines { OFF, ON_TOUCH, ON }
}
