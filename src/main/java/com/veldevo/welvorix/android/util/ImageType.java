/*
 * Declares only the Format constants, with UNKNOWN as the value for a format outside the list.
 */
package com.veldevo.welvorix.android.util;

/**
 * Image file formats, told apart by the first bytes of a file.
 */
public class ImageType {

    public enum Format {
        JPEG,
        PNG,
        GIF,
        BMP,
        WEBP,
        UNKNOWN
    }
}
