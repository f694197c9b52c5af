/*
 * Opens the system share sheet for one image. The image is passed as a file URI, turned into a
 * content URI through FileProvider, and sent with ACTION_SEND and a temporary read grant so the
 * chosen app can open it. It starts from the application context, not an activity.
 */
package eu.syvodex.react.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import eu.syvodex.R;

import java.io.File;

public class ShareModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ExtendedShareModule";
    private Context context;

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext.getApplicationContext();
    }

    @ReactMethod
    public synchronized void shareImageContent(String dialogTitle, String imageUri) {
        Intent intent = new Intent();
        Uri fileUri = Uri.parse(imageUri);
        // Only the path part of the given URI is used to locate the file.
        File imageFile = new File(fileUri.getPath());
        // The authority string resource is a format pattern; the app's package name is substituted
        // into it and must match the authority declared for the FileProvider.
        String authority = context.getString(R.string.file_provider_authority);
        Uri imageFileUri = FileProvider
                .getUriForFile(context, String.format(authority,
                        context.getApplicationContext().getPackageName()), imageFile);

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        Intent shareIntent = Intent.createChooser(intent, dialogTitle);

        // Needed because startActivity is called on the application context, which has no task of
        // its own.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    @Override
    public String getName() {
        return "ExtendedShareModule";
    }

}
