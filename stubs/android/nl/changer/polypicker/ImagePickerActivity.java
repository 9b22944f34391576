// Stand-in for the polypicker library's ImagePickerActivity: only what PostSendActivity calls.
package nl.changer.polypicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Asks the system picker for images and returns at most the configured number of Uris as a
 * Parcelable[] under EXTRA_IMAGE_URIS (RESULT_OK), or RESULT_CANCELED when none were picked.
 * Each Uri is the picture's file path, as the library hands them back; a content Uri's bytes are
 * first copied to a file in the app's cache.
 */
public class ImagePickerActivity extends Activity {

    public static final String EXTRA_IMAGE_URIS = "nl.changer.changer.nl.polypicker.extra.selected_image_uris";

    private static final int REQUEST_PICK = 1;

    private static Config config = new Config.Builder().build();

    public static void setConfig(Config config) {
        ImagePickerActivity.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> uris = new ArrayList<>();
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    addAsPath(uris, clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                addAsPath(uris, data.getData());
            }
        }
        while (uris.size() > Math.max(0, config.getSelectionLimit())) {
            uris.remove(uris.size() - 1);
        }
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_URIS, uris.toArray(new Uri[uris.size()])));
        }
        finish();
    }

    private void addAsPath(ArrayList<Uri> uris, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uris.add(Uri.parse(uri.getPath()));
            return;
        }
        try {
            File file = File.createTempFile("picked", ".jpg", getCacheDir());
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            uris.add(Uri.parse(file.getPath()));
        } catch (IOException e) {
            e.printStackTrace(); // a picture that cannot be read is left out
        }
    }
}
