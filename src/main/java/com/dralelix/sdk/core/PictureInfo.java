/*
 * Built from a picture id, label, width and height; the class keeps none of them in fields.
 */
package com.dralelix.sdk.core;

public class PictureInfo {

    public PictureInfo(String pictureId, String label, int width, int height) {
        if (pictureId != null) {
            String imageUrl = "http://server-api.vendor.example/api/v1/picture/" + pictureId;
        }
    }
}
