package com.jalnetix.redbird.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the profile picture in the app's files and shows it. Callers must keep the Targets
 * strongly referenced until they are called.
 */
public class ImageProfileManager {

    /** Profile value meaning "no profile picture". */
    private static final String NO_PROFILE = "img";

    /**
     * @param context a context
     * @return the file holding the profile picture (it may not exist)
     */
    public static File getImageProfilePath(Context context) {
        return new File(context.getFilesDir(), "profile.png");
    }

    /**
     * @param context a context
     * @param path    the file the loaded bitmap is saved to
     * @return a Target that saves the loaded bitmap
     */
    public static Target getDownloadOnlyTarget(Context context, String path) {
        return new SaveTarget(new File(path));
    }

    /**
     * @param activity the activity showing the picture
     * @param view     the view to show the loaded bitmap in
     * @return a Target that saves the loaded bitmap as the profile picture and shows it in the
     *         view and, in MainActivity, in the drawer header
     */
    public static Target getDownloadTarget(final Activity activity, final CircleImageView view) {
        return new SaveTarget(getImageProfilePath(activity)) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                super.onBitmapLoaded(bitmap, from);
                // A pending load of the old picture into the view must not replace the new one.
                Picasso.with(activity).cancelRequest(view);
                view.setImageBitmap(bitmap);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setProfileImage(true);
                }
            }
        };
    }

    /**
     * Loads the picture at url into the target; "img" means there is no picture and loads nothing.
     *
     * @param url     the picture's address
     * @param context a context
     * @param target  the target
     */
    public static void loadImageProfile(String url, Context context, Target target) {
        if (!NO_PROFILE.equals(url)) {
            Picasso.with(context).load(url).into(target);
        }
    }

    /**
     * Loads the picture in a file into the target.
     *
     * @param file    the picture file
     * @param context a context
     * @param target  the target
     */
    public static void loadImageProfile(File file, Context context, Target target) {
        Picasso.with(context).load(file).into(target);
    }

    /**
     * Shows the stored profile picture, or the default avatar when there is none.
     *
     * @param context a context
     * @param view    the view
     * @param update  true to skip Picasso's memory cache (the picture may have changed)
     */
    public static void setImageProfile(Context context, CircleImageView view, boolean update) {
        File file = getImageProfilePath(context);
        if (!file.exists()) {
            view.setImageResource(R.drawable.avatar_hombre);
            return;
        }
        RequestCreator request = Picasso.with(context).load(file).placeholder(R.drawable.avatar_hombre);
        if (update) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
        }
        request.into(view);
    }

    /**
     * @param uri     a content URI from the gallery
     * @param context a context
     * @return the file path MediaStore gives for it, or the URI's path
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path != null ? path : uri.getPath();
    }

    /** Saves each loaded bitmap to a file as PNG. */
    private static class SaveTarget implements Target {

        private final File mFile;

        SaveTarget(File file) {
            mFile = file;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
