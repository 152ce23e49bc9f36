// Stands in for the Android Support Library's ExifInterface (com.android.support:exifinterface),
// which Picasso reads for the rotation of an image file and which no registry here serves. It hands
// on to the platform's android.media.ExifInterface, which reads the same tags.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;
    public static final int ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL;

    private final android.media.ExifInterface m_exif;

    public ExifInterface(String filename) throws IOException {
        m_exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return m_exif.getAttributeInt(tag, defaultValue);
    }
}
