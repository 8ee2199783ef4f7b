/*
 * Lets the user replace the avatar or the user-centre background with a camera shot or a gallery
 * image. The constructor prepares the temporary capture and crop files, fixes the target size and
 * at once overlays a picker panel on the container. The host activity must then forward its
 * onActivityResult and onRequestPermissionsResult calls here. A picked or captured image goes to a
 * crop activity if one resolves; otherwise it is center-cropped locally in a background task. The
 * result is uploaded through HeadPhotoManager in avatar mode or saved to a per-user file in
 * background mode, and the temporary files are deleted afterwards.
 */
package com.melsavio.account.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.login.LoginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EditUserPhotoController {
    private static final String TAG = "EditUserPhotoController";

    // Request codes for activity results and the camera permission request
    private static final int GET_PHOTO_ACTION = 4;
    private static final int TAKE_PHOTO_ACTION = 1045;
    private static final int CROP_PHOTO_ACTION = 1056;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1101;

    private final Activity activity;
    private final ImageView avatarView;
    private final View backgroundView;
    private FrameLayout container;

    private final int cropWidth;
    private final int cropHeight;

    /**
     * File the camera writes to. From Lollipop on, its URI is a FileProvider content URI under
     * internal storage; before that it is a file URI in the disk cache dir, and it stays null when
     * no cache dir exists.
     */
    private File cameraFile;
    private Uri cameraUri;
    /**
     * Crop output always uses a file URI in the disk cache dir. When that dir is unavailable it
     * stays null, and startCrop then skips the crop activity.
     */
    private File cropFile;
    private Uri cropUri;

    private boolean avatarMode;

    /**
     * Set only after a successful avatar upload; it stays null in background mode.
     */
    private Bitmap newUserPhotoBitmap;
    private Drawable newUserPhotoDrawable;

    /**
     * Shows the picker right away, so the container must already be in the view hierarchy. In
     * background mode its measured width becomes the crop width, and getMeasuredWidth is zero
     * until the container has been measured.
     */
    public EditUserPhotoController(Activity activity, FrameLayout container, ImageView avatarView,
                                   View backgroundView, boolean canClickAvatar, boolean avatarMode) {
        this.activity = activity;
        this.avatarView = avatarView;
        this.backgroundView = backgroundView;
        this.container = container;

        prepareCameraFile(activity, "TakeEditUserPhoto.jpg");
        prepareCropFile(activity, "CropEditUserPhoto.jpg");

        if (avatarMode) {
            // The avatar target is a square whose side is the head_photo_size dimension.
            int headSize = getHeadPhotoSize(activity);
            cropWidth = headSize;
            cropHeight = headSize;
        } else {
            cropWidth = this.container.getMeasuredWidth();
            cropHeight = activity.getResources().getDimensionPixelSize(ResourceIds.DimenRes.user_center_top_inner_height);
        }

        // Must be assigned before showPhotoPickerMenu, which reads it for the title, the top
        // margin and the small-screen threshold.
        this.avatarMode = avatarMode;
        showPhotoPickerMenu();
    }

    /**
     * Returns true only for an OK result carrying one of this controller's request codes, so the
     * host knows the result was consumed. Cancelled results and unknown codes return false and
     * change nothing.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        // Capture apps given EXTRA_OUTPUT commonly return no data URI, so the prepared cameraUri
        // serves as the fallback in both picker cases.
        Uri data1 = null;
        if (data != null && data.getData() != null) {
            data1 = data.getData();
        }

        switch (requestCode) {
            case GET_PHOTO_ACTION:
                startCrop(data1 == null ? cameraUri : data1);
                return true;
            case TAKE_PHOTO_ACTION:
                startCrop(data1 == null ? cameraUri : data1);
                return true;
            case CROP_PHOTO_ACTION:
                // The data URI wins when the crop activity returns one; otherwise the file written
                // to cropUri is read. Passing true decodes the image as-is, without the local
                // center crop.
                Uri imageUri = (data1 != null) ? data1 : cropUri;
                loadBitmapAndApply(imageUri, true);
                return true;
        }

        return false;
    }

    /**
     * The camera is launched only when the request started by checkCameraPermission comes back
     * granted. A denial does nothing, and the picker is not shown again.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE
                && permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        }
    }

    public Bitmap getNewUserPhotoBitmap() {
        return newUserPhotoBitmap;
    }

    public Drawable getNewUserPhotoDrawable() {
        return newUserPhotoDrawable;
    }

    /**
     * The panel fills the container, and tapping its backdrop or either option removes it. Nothing
     * is shown when neither a capture app nor an image picker resolves.
     */
    private void showPhotoPickerMenu() {
        boolean enableCamera = isCameraAvailable();
        boolean enableAlbum = isAlbumAvailable();

        if (!enableCamera && !enableAlbum) {
            return;
        }

        final FrameLayout pickPhotoLayout = (FrameLayout) LayoutInflater.from(activity)
                .inflate(ResourceIds.LayoutRes.take_photo_layout, null);

        container.addView(pickPhotoLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pickPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(pickPhotoLayout);
            }
        });

        LinearLayout takePhotoInnerLayout = (LinearLayout) pickPhotoLayout.findViewById(ResourceIds.IdRes.taken_photo_inner_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) takePhotoInnerLayout.getLayoutParams();
        TextView titleView = (TextView) takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_title);

        if (avatarMode) {
            titleView.setText(titleView.getResources().getString(ResourceIds.StringRes.change_avatar));
            params.topMargin = activity.getResources().getDimensionPixelSize(ResourceIds.DimenRes.user_center_top_height);
        } else {
            titleView.setText(titleView.getResources().getString(ResourceIds.StringRes.set_background));
            params.topMargin = activity.getResources().getDimensionPixelSize(ResourceIds.DimenRes.user_center_top_avatar_top_margin);
        }

        // In a short landscape window, the computed centred margin replaces the mode-specific one.
        if (isSmallScreen()) {
            params.topMargin = getTopMarginPx();
        }

        takePhotoInnerLayout.setLayoutParams(params);

        if (isCameraAvailable()) {
            takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_from_camera_line).setVisibility(View.VISIBLE);
            takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_from_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.removeView(pickPhotoLayout);
                    // Without permission, checkCameraPermission starts the request and returns
                    // false. The camera is then launched later from onRequestPermissionsResult.
                    if (checkCameraPermission(activity)) {
                        launchCamera();
                    }
                }
            });
        } else {
            takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_from_camera_line).setVisibility(View.GONE);
        }

        if (isAlbumAvailable()) {
            takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_from_album).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.removeView(pickPhotoLayout);
                    pickFromAlbum();
                }
            });
        } else {
            takePhotoInnerLayout.findViewById(ResourceIds.IdRes.take_photo_from_album).setVisibility(View.GONE);
        }
    }

    /**
     * True when at least one activity handles image capture under the default category.
     */
    private boolean isCameraAvailable() {
        PackageManager packageManager = avatarView.getContext().getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * True when at least one activity can supply content of any image type.
     */
    private boolean isAlbumAvailable() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");

        PackageManager packageManager = avatarView.getContext().getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(i, 0);

        return resolveInfo.size() > 0;
    }

    private void launchCamera() {
        Intent takeFromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        attachOutputUri(takeFromCamera, cameraUri);
        activity.startActivityForResult(takeFromCamera, TAKE_PHOTO_ACTION);
    }

    /**
     * Returns true only if the permission is already held. Otherwise it starts the asynchronous
     * request under CAMERA_PERMISSION_REQUEST_CODE and returns false, so the caller has to wait
     * for onRequestPermissionsResult.
     */
    public boolean checkCameraPermission(Activity activity) {
        boolean hasCameraPermission = true;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = false;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }

        return hasCameraPermission;
    }

    private void pickFromAlbum() {
        Intent pickFromAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        pickFromAlbum.setType("image/*");

        attachOutputUri(pickFromAlbum, cameraUri);
        activity.startActivityForResult(pickFromAlbum, GET_PHOTO_ACTION);
    }

    /**
     * Shared by the camera, album and crop intents: it sets the output location extra and adds the
     * read-grant flag.
     */
    private void attachOutputUri(Intent intent, Uri uri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Sends the image to whatever activity handles the camera crop action, writing to cropUri. If
     * none resolves or no crop file could be prepared, it decodes the image and center-crops it
     * locally instead.
     */
    private void startCrop(Uri imageUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(imageUri, "image/*");
        attachOutputUri(cropIntent, cropUri);
        putCropExtras(cropIntent);
        cropIntent.putExtra("noFaceDetection", true);

        if (cropIntent.resolveActivity(activity.getPackageManager()) == null || cropUri == null) {
            loadBitmapAndApply(imageUri, false);
        } else {
            activity.startActivityForResult(cropIntent, CROP_PHOTO_ACTION);
        }
    }

    /**
     * Aspect and output size both equal the crop target. For example, a 1080 by 300 background
     * target asks for a 1080x300 result in a 1080:300 ratio.
     */
    private void putCropExtras(Intent cropIntent) {
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("aspectX", cropWidth);
        cropIntent.putExtra("aspectY", cropHeight);
        cropIntent.putExtra("outputX", cropWidth);
        cropIntent.putExtra("outputY", cropHeight);
    }

    /**
     * Decodes on a background thread and applies the result on the main thread in onPostExecute.
     * With fromUri true the image is used unchanged; with false its centred square is drawn into a
     * new bitmap of cropWidth by cropHeight.
     */
    private void loadBitmapAndApply(final Uri imageUri, final boolean fromUri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (fromUri) {
                    InputStream stream = null;
                    try {
                        stream = activity.getContentResolver().openInputStream(imageUri);
                        return BitmapFactory.decodeStream(stream);
                    } catch (FileNotFoundException ex) {
                        Log.w(TAG, "Cannot find image file", ex);
                        return null;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                                Log.w(TAG, "Cannot close image stream", ex);
                            }
                        }
                    }
                } else {
                    // The target bitmap is allocated before decoding and is returned only if the
                    // source decodes.
                    Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cropped);
                    Bitmap unscaled = null;
                    InputStream unscaledStream = null;
                    try {
                        unscaledStream = activity.getContentResolver().openInputStream(imageUri);
                        unscaled = BitmapFactory.decodeStream(unscaledStream);
                    } catch (FileNotFoundException ex) {
                        // A missing source yields null, which applyBitmap treats as nothing to
                        // apply.
                        return null;
                    } finally {
                        if (unscaledStream != null) {
                            try {
                                unscaledStream.close();
                            } catch (IOException ex) {
                                Log.w(TAG, "Cannot close image stream", ex);
                            }
                        }
                    }
                    if (unscaled != null) {
                        // A 4000x3000 photo gives srcSize 3000, srcX 500 and srcY 0, so the
                        // centred 3000-pixel square is scaled into the whole target. A non-square
                        // target stretches it.
                        int srcSize = Math.min(unscaled.getWidth(), unscaled.getHeight());
                        int srcX = (unscaled.getWidth() - srcSize) / 2;
                        int srcY = (unscaled.getHeight() - srcSize) / 2;
                        canvas.drawBitmap(unscaled, new Rect(srcX, srcY, srcX + srcSize, srcY + srcSize),
                                new Rect(0, 0, cropWidth, cropHeight), new Paint());
                        return cropped;
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                applyBitmap(bitmap);
            }

            // In avatar mode the photo is shown, and exposed through the getters, only after the
            // upload reports success. In background mode it is shown once the per-user background
            // file has been written and its path recorded.
            protected void applyBitmap(final Bitmap bitmap) {
                if (bitmap != null) {
                    if (avatarMode) {
                        HeadPhotoManager.upload(activity, bitmap, new HeadPhotoManager.UploadCallback() {
                            @Override
                            public void onSuccess() {
                                StatsHelper.onEvent(activity, "account_modify_head_photo");
                                newUserPhotoBitmap = bitmap;
                                newUserPhotoDrawable = new BitmapDrawable(newUserPhotoBitmap);
                                AccountUtils.updateHeadPhotoLayout(bitmap, avatarView, null, -1,
                                        activity.getResources().getDimensionPixelSize(ResourceIds.DimenRes.circle_avatar_frame_stroke_more_width));
                            }

                            @Override
                            public void onFail(String errorMsg) {
                                AccountUtils.classifyError(activity, errorMsg);
                            }
                        });
                    } else {
                        String bgPath = HeadPhotoManager.getLocalBackgroundPath(activity);
                        if (BitmapUtils.saveBitmapToFile(bitmap, bgPath)) {
                            StatsHelper.onEvent(activity, "account_modify_usercenter_background");
                            // Records the local file path under the current user's id key rather
                            // than a remote URL.
                            HeadPhotoManager.saveUrlPath(activity, HeadPhotoManager.getLocalBackgroundPath(activity), false);
                            backgroundView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }

                // Temporary files are removed whether or not a bitmap was produced. The bitmap is
                // already in memory, so an upload still in progress does not read them.
                if (cameraFile != null && cameraFile.exists())
                    cameraFile.delete();

                if (cropFile != null && cropFile.exists())
                    cropFile.delete();
            }
        }.execute();
    }

    private int getHeadPhotoSize(Context context) {
        return activity.getResources().getDimensionPixelSize(ResourceIds.DimenRes.head_photo_size);
    }

    /**
     * Tries the external cache dir, then the external files dir, then the external storage root.
     * It returns null when external storage is neither mounted nor non-removable, and callers
     * treat null or empty as having no storage.
     */
    public static String getDiskCacheDir(Context context) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File extCacheDir = context.getExternalCacheDir();
            if (extCacheDir == null) {
                extCacheDir = context.getExternalFilesDir(null);
            }

            if (extCacheDir == null) {
                extCacheDir = Environment.getExternalStorageDirectory();
            }
            cachePath = extCacheDir.getAbsolutePath();
        }
        return cachePath;
    }

    /**
     * Lollipop and later use internal files/images exposed through getContentUriFromFile; earlier
     * versions use a file URI in the external cache dir. On those older versions, no cache dir
     * leaves both the file and the URI null.
     */
    private void prepareCameraFile(Context context, String filename) {
        if (supportsFileProvider()) {
            File newFile = new File(context.getFilesDir(), "images");
            newFile.mkdirs();
            cameraFile = new File(newFile, filename);
            cameraFile.delete(); // remove existing file
            cameraUri = getContentUriFromFile(context, cameraFile);
        } else {
            String cameraDir = getDiskCacheDir(context);
            if (TextUtils.isEmpty(cameraDir)) {
                return;
            }
            File dirFile = new File(cameraDir);
            dirFile.mkdirs();
            cameraFile = new File(dirFile, filename);
            cameraFile.delete(); // remove existing file
            cameraUri = Uri.fromFile(cameraFile);
        }
    }

    private void prepareCropFile(Context context, String filename) {
        String cameraDir = getDiskCacheDir(context);
        if (TextUtils.isEmpty(cameraDir)) {
            return;
        }
        File dirFile = new File(cameraDir);
        dirFile.mkdirs();
        cropFile = new File(dirFile, filename);
        cropFile.delete(); // remove existing file
        cropUri = Uri.fromFile(cropFile);
    }

    /**
     * Prefers the authority configured in LoginManager and falls back to the package name plus
     * ".FileProvider". Either authority must match a provider declared for the app.
     */
    public Uri getContentUriFromFile(Context appContext, File file) {
        String fileProvider = LoginManager.getInstance().getFileProvider();
        if (TextUtils.isEmpty(fileProvider)) {
            return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".FileProvider", file);
        } else {
            return FileProvider.getUriForFile(appContext, fileProvider, file);
        }
    }

    private static boolean supportsFileProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Only landscape can count as small. The height is converted to dp and compared against 500 in
     * avatar mode and 400 otherwise.
     */
    public boolean isSmallScreen() {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screenHeight = px2dip(getScreenHeight());
            if (avatarMode ? 500 > screenHeight : 400 > screenHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Halves the dp height minus 290 and converts it back to pixels. A 1080 px height at density
     * 3.0 is 360 dp, so (360 - 290) / 2 = 35 dp, which becomes 105 px. Heights under 290 dp give a
     * negative margin.
     */
    public int getTopMarginPx() {
        return dip2px((px2dip(getScreenHeight()) - 290) / 2);
    }

    /**
     * Height of the default display in pixels, which is the short side in landscape.
     */
    public int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest integer. For example,
     * 1080 px at density 3.0 gives 360.
     */
    public int px2dip(float pxValue) {
        return (int) (pxValue / activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int dip2px(float dipValue) {
        return (int) (dipValue * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
