/*
 * Static helpers used across the app, grouped around a few flows. File names feed
 * getFileExtension, which drives the image, video and document tests and writeImage's output
 * format. Metadata hash codes become hex keys, and the slide and download paths join those keys to
 * DiskManager's cache folders; getNbSlides walks those paths. downloadFromUrl and extractPath both
 * stream into files through writeToFile, and downloadFromUrl reports progress on the way. The rest
 * decode and reshape bitmaps, read display and network state, and store item lists in
 * SharedPreferences.
 */
package com.ixterel.airtameapp.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.ixterel.airtameapp.FullscreenActivity;
import com.ixterel.airtameapp.PresentActivity;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.metadata.DummyMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.fragment.dialog.FileDetailsFragment;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment.ExplorerCallback;
import com.ixterel.airtameapp.interfaces.CloudStorageCallbacks;
import com.ixterel.airtameapp.media.MediaModel;

import net.hockeyapp.android.CrashManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Static helpers shared by the whole app
 */
public class Utils {
    private static final String TAG = "IxterelPresent";
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp", "mkv", "webm", "avi", "mov");
    /**
     * Set by initVariant, and false until it has run.
     */
    private static boolean devVariant;

    private Utils() {
    }

    /**
     * The build writes variant=prod or variant=dev in variant.properties on the class path
     */
    public static void initVariant(Activity activity) {
        Properties properties = new Properties();
        try {
            InputStream in = activity.getClassLoader().getResourceAsStream("variant.properties");
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "initVariant " + e.getMessage());
        }
        // A missing file or key gives "prod". The value is trimmed, so "dev " with a trailing
        // space still counts as dev.
        devVariant = "dev".equals(properties.getProperty("variant", "prod").trim());
    }

    public static boolean isDevVariant() {
        return devVariant;
    }

    /**
     * What the splash screen sets up, for an app entered through a share intent
     */
    public static void initApplication(Activity activity) {
        initVariant(activity);
        // The guard stops a second entry from initializing the disk cache again.
        if (!DiskManager.isInitialized()) {
            DiskManager.init(activity);
        }
    }

    public static void logEvent(String category, String action, Application application) {
        Log.i("Analytics", "event " + category + " / " + action);
    }

    public static void logScreen(String screen, Application application) {
        Log.i("Analytics", "screen " + screen);
    }

    public static CrashManagerListener getCrashListener() {
        // An empty listener, so the crash reporter keeps its default behaviour.
        return new CrashManagerListener() {
        };
    }

    public static void startFullscreen(Activity activity, MediaModel media, View view, int position) {
        Intent intent = new Intent(activity, FullscreenActivity.class);
        media.configureIntent(intent);
        intent.putExtra("com.ixterel.airtameapp.current_position", position);
        // With a view, the new activity scales up from that view's bounds; without one it starts
        // with the default transition.
        if (view != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                    view.getWidth(), view.getHeight());
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The presenter answers request 100 with the position to show
     */
    public static void startPresent(Activity activity, MediaModel media) {
        Intent intent = new Intent(activity, PresentActivity.class);
        media.configureIntent(intent);
        // The result arrives in the calling activity's onActivityResult with request code 100.
        activity.startActivityForResult(intent, 100);
    }

    public static void showDetailsFragment(Fragment fragment, ExplorerCallback callback, int modeId, int tabPosition, int position) {
        FileDetailsFragment details = FileDetailsFragment.newInstance(modeId, tabPosition, position);
        details.setCallback(callback);
        details.show(fragment.getFragmentManager(), "details_dialog");
    }

    public static String getFileName(String path) {
        // Returns the text after the last separator. A path with no separator is returned whole,
        // since lastIndexOf gives -1.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    public static String getFolderName(String path) {
        return getFileName(path);
    }

    /**
     * Lower case and without the dot; zipped document bundles keep both parts, e.g. "key.zip"
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path).toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        // A name with no dot, such as "README", gives an empty extension.
        if (dot < 0) {
            return "";
        }
        String extension = name.substring(dot + 1);
        // Only a .zip ending is checked against the bundle folders. For example, "talk.key.zip"
        // gives "key.zip", while "notes.zip" stays "zip".
        if (extension.equals("zip")) {
            for (String folder : Constants.SUPPORTED_DOCS_FOLDERS) {
                if (name.endsWith(folder + ".zip")) {
                    return folder.substring(1) + ".zip";
                }
            }
        }
        return extension;
    }

    public static boolean isVideo(String path) {
        return VIDEO_EXTENSIONS.contains(getFileExtension(path));
    }

    /**
     * Videos count as pictures: albums hold both
     */
    public static boolean isImage(String path) {
        return IMAGE_EXTENSIONS.contains(getFileExtension(path)) || isVideo(path);
    }

    public static boolean isDocumentDirectory(String path) {
        // A case-insensitive suffix test, so "Talk.KEY" counts as a bundle folder.
        String lowerPath = path.toLowerCase(Locale.US);
        for (String folder : Constants.SUPPORTED_DOCS_FOLDERS) {
            if (lowerPath.endsWith(folder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Camera folders: "Camera", "DCIM" and the numbered folders cameras write, e.g. "100ANDRO"
     */
    public static boolean isCamera(String folderName) {
        // The pattern needs three digits starting with 1-9, then five upper-case letters, digits
        // or underscores. "100ANDRO" matches, but "099ANDRO" and "100andro" do not.
        return folderName.equalsIgnoreCase("Camera") || folderName.equalsIgnoreCase("DCIM")
                || folderName.matches("[1-9][0-9]{2}[A-Z0-9_]{5}");
    }

    public static String adjustFolderName(String folderName) {
        return isCamera(folderName) ? "Camera" : capitalizeFirstLetter(folderName);
    }

    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Uses the default locale, unlike the US locale used for extensions.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static String getPlural(int count, String word) {
        return count > 1 ? "s" : "";
    }

    public static String sizeToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit are shown in plain bytes, e.g. "999 B".
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the prefix. For example, 1536 bytes in binary units gives exp 1, "K" plus "i",
        // and "1.5 KiB". 1500000 bytes in SI units gives exp 2 and "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * m:ss, or h:mm:ss from one hour
     */
    public static String timeToString(int millis) {
        // Counts whole seconds only. For example, 3725000 ms gives "1:02:05" and 65000 ms gives
        // "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String encodeUrl(String name) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as "+" in form style. Replacing them gives "%20" for use in
        // paths, so "my file" becomes "my%20file".
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    public static String generateFileKey(Metadata metadata) {
        // Integer.toHexString treats negatives as unsigned, so the key never has a minus sign; for
        // example, -1 gives "ffffffff".
        return Integer.toHexString(metadata.hashCode());
    }

    public static String generateDownloadKey(Metadata metadata, boolean full) {
        // Thumbnails get their own key, so they never overwrite the full file.
        return generateFileKey(metadata) + (full ? "" : "_thumb");
    }

    public static String generateSlideKey(Metadata metadata, int slide) {
        return generateFileKey(metadata) + "_" + slide;
    }

    /**
     * Fits the disk cache key rule [a-z0-9_-]{1,64}; a rewritten file gets a new key
     */
    public static String generateThumbnailKey(Metadata metadata, int position, int size) {
        // Joins the parts in order. For example, hash key "1a2b", modification time 0x17f,
        // position 0 and size 256 give "1a2b_17f_0_256".
        return generateFileKey(metadata) + "_" + Long.toHexString(metadata.lastModified()) + "_" + position + "_" + size;
    }

    public static String generateSlidePath(int modeId, String slideKey) {
        return DiskManager.getSlideCache(modeId) + File.separator + slideKey + ".jpg";
    }

    public static String getDownloadPath(int modeId, String key, String extension) {
        return DiskManager.getDownloadCache(modeId) + File.separator + key + "." + extension;
    }

    /**
     * Number of slides on disk, counted from slide 0
     */
    public static int getNbSlides(int modeId, ItemInfo info) {
        int count = 0;
        // Stops at the first missing slide, so slides 0, 1 and 3 on disk count as 2.
        while (new File(generateSlidePath(modeId, generateSlideKey(info.getMetadata(), count))).exists()) {
            count++;
        }
        return count;
    }

    public static String getDiskCacheDir(Context context, String uniqueName) {
        // Uses the external cache when storage is mounted and that folder exists, and the internal
        // cache otherwise.
        File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getPath() + File.separator + uniqueName;
    }

    /**
     * A file path for a shared Uri; content is copied to a cache file with the given extension
     */
    public static String extractPath(Context context, Uri uri, String extension) {
        String scheme = uri.getScheme();
        // A Uri with no scheme, or a file Uri, already names a path, so nothing is copied.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // The file is named by the Uri string's hash, so sharing the same Uri again writes over
        // the same cache file.
        File file = new File(getDiskCacheDir(context, "shared"),
                Integer.toHexString(uri.toString().hashCode()) + "." + extension);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                ensureExists(file);
                if (writeToFile(in, file)) {
                    // Null is returned when the provider gives no stream or the copy fails.
                    return file.getPath();
                }
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "extractPath " + uri + " " + e.getMessage());
        }
        return null;
    }

    public static void clearPreference(Activity activity, String prefName) {
        activity.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Each item keeps what DummyMetadata and ItemInfo need to rebuild it
     */
    public static void writePreference(Activity activity, ArrayList<ItemInfo> list, String prefName) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        // The count is written first, then keys suffixed with each index from 0 to count-1;
        // readPreference walks the same keys.
        editor.putInt("count", list.size());
        for (int i = 0; i < list.size(); i++) {
            Metadata metadata = list.get(i).getMetadata();
            editor.putString("name_" + i, metadata.name());
            editor.putString("path_" + i, metadata.path());
            editor.putLong("size_" + i, metadata.size());
            editor.putLong("last_modified_" + i, metadata.lastModified());
            // Stored with the other fields because the cache keys are built from the hash code.
            editor.putInt("hash_code_" + i, metadata.hashCode());
            editor.putInt("nb_slides_" + i, list.get(i).getStatus().nbSlidesDownloaded);
        }
        editor.commit();
    }

    public static ArrayList<ItemInfo> readPreference(Activity activity, String prefName) {
        SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        ArrayList<ItemInfo> list = new ArrayList<>();
        // A missing count reads as 0 and gives an empty list. Missing fields fall back to null, -1
        // or 0.
        for (int i = 0; i < prefs.getInt("count", 0); i++) {
            Metadata metadata = new DummyMetadata(prefs.getString("name_" + i, null), prefs.getString("path_" + i, null),
                    prefs.getLong("size_" + i, -1), prefs.getLong("last_modified_" + i, 0), prefs.getInt("hash_code_" + i, -1));
            int nbSlides = prefs.getInt("nb_slides_" + i, 0);
            // An item with no slides yet gets its conversion state found again
            list.add(nbSlides > 0 ? new ItemInfo(metadata, nbSlides) : new ItemInfo(metadata));
        }
        return list;
    }

    /**
     * Decoded down to about the given number of pixels; a video gives its first frame
     */
    public static Bitmap extractThumbnail(String path, int pixels) {
        // Null for a null path or for a file that does not exist.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        if (isVideo(path)) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while the next halving still keeps at least the requested
        // pixels. For a 4000x3000 image and 1000000 pixels: 2000x1500 is 3000000, so the size
        // becomes 2; 1000x750 is 750000, so it stops at 2.
        while ((long) (options.outWidth / (sampleSize * 2)) * (options.outHeight / (sampleSize * 2)) >= pixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Sampling only halves, so the result can still be too big. The same 4000x3000 image
        // decodes at 2000x1500 and is scaled by sqrt(1000000/3000000), about 0.577, to 1154x866.
        if (bitmap != null && (long) bitmap.getWidth() * bitmap.getHeight() > pixels) {
            double scale = Math.sqrt((double) pixels / ((long) bitmap.getWidth() * bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same bitmap, so only a distinct source is
            // recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Centre of the bitmap, scaled to width x height
     */
    public static Bitmap cropRectangle(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The larger ratio makes the image cover the whole target, and the overflow is cut equally
        // from both sides. For example, 200x100 into 50x50 scales by 0.5 to 100x50 and shifts left
        // by 25.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Centre of the bitmap in a circle size pixels across
     */
    public static Bitmap cropCircle(Bitmap bitmap, int size) {
        // A recycled bitmap cannot be drawn, so it yields null, like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap square = cropRectangle(bitmap, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the square's pixels into the circle, and the corners outside it stay
        // transparent.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on, and a 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A new bitmap: the frame drawn around the image, frameWidth pixels wide
     */
    public static Bitmap addBorderShadow(Bitmap bitmap, Drawable frame, int frameWidth) {
        // For example, a 100x80 image with frameWidth 5 gives 110x90, with the image drawn at (5,
        // 5) over the frame.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * frameWidth, bitmap.getHeight() + 2 * frameWidth,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        frame.setBounds(0, 0, result.getWidth(), result.getHeight());
        frame.draw(canvas);
        canvas.drawBitmap(bitmap, frameWidth, frameWidth, null);
        return result;
    }

    /**
     * The drawable's own bitmap when it has one
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, so recycling the result also affects the
            // drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1 and cannot be rendered here.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Snapshot of the child view, at percent of its size
     */
    public static Bitmap getBitmapFromView(View view, int childId, int percent) {
        View child = view.findViewById(childId);
        // A child that is not found, or not yet laid out, gives null.
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) {
            return null;
        }
        float scale = percent / 100f;
        // For example, percent 50 on a 400x300 child gives 200x150. Each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (child.getWidth() * scale)),
                Math.max(1, (int) (child.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        child.draw(canvas);
        return bitmap;
    }

    /**
     * JPEG, or PNG for a .png path; the bitmap is recycled after writing when asked
     */
    public static boolean writeImage(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null) {
            return false;
        }
        boolean written = false;
        // Only a "png" extension picks PNG. Everything else, including a path with no extension,
        // is written as JPEG.
        Bitmap.CompressFormat format = getFileExtension(path).equals("png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try {
            File file = new File(path);
            ensureExists(file);
            OutputStream out = new FileOutputStream(file);
            // Quality 90 applies to JPEG; PNG ignores it.
            written = bitmap.compress(format, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "writeImage " + path + " " + e.getMessage());
        }
        // Recycling happens even when writing failed, so the caller must not reuse the bitmap when
        // recycle is true.
        if (recycle) {
            bitmap.recycle();
        }
        return written;
    }

    public static void refreshMediaScanner(Context context, String path) {
        // Lets the media store pick up the file; no completion callback is requested.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Starts the loader drawable shown in the view
     */
    public static void animate(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A drawable that is not itself Animatable, such as a state list, is replaced by its
        // current drawable before the test.
        if (drawable != null && !(drawable instanceof Animatable)) {
            drawable = drawable.getCurrent();
        }
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getColumnWidth(Activity activity, int nbColumns) {
        // Integer division drops the remainder, so 1080 pixels over 7 columns gives 154.
        return getDisplayMetrics(activity).widthPixels / nbColumns;
    }

    public static boolean hasHardwareKeys(Activity activity) {
        return ViewConfiguration.get(activity).hasPermanentMenuKey()
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * A navigation bar takes part of the real screen
     */
    public static boolean hasSoftwareKeys(Activity activity, View view) {
        DisplayMetrics real = getRealMetrics(activity);
        DisplayMetrics shown = getDisplayMetrics(activity);
        return real.widthPixels > shown.widthPixels || real.heightPixels > shown.heightPixels;
    }

    public static boolean isBottomNavigationBar(Activity activity, View view) {
        // Only a height difference counts, so a bar at the side gives false.
        return getRealMetrics(activity).heightPixels > getDisplayMetrics(activity).heightPixels;
    }

    public static int getNavigationBarHeight(Activity activity) {
        // Zero when no bottom bar takes up screen height.
        return getRealMetrics(activity).heightPixels - getDisplayMetrics(activity).heightPixels;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        // Zero when the theme defines no action bar size.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isRotationEnabled(Context context) {
        // Reads the system auto-rotate setting and treats a missing value as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void enabledRotation(Activity activity) {
        // Writing system settings needs the WRITE_SETTINGS permission.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    public static boolean isDataAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network.
        return info != null && info.isConnected();
    }

    public static boolean isWiFiDataAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * TLS for the https connections opened from now on
     */
    public static void setupSecureConnection() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null managers make the context use the platform's default keys, trust and random source.
        context.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Creates the parent folders and the empty file
     */
    public static void ensureExists(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing file is left as it is, and createNewFile then just returns false.
        file.createNewFile();
    }

    public static boolean writeToFile(InputStream in, File file) {
        return writeToFile(in, file, -1, null, null);
    }

    private static boolean writeToFile(InputStream in, File file, long size, ResultReceiver receiver,
                                       CloudStorageCallbacks callbacks) {
        boolean written = false;
        try {
            OutputStream out = new FileOutputStream(file);
            // Copies in 8 KiB chunks. After each chunk the callback gets the running total and the
            // expected size, which is -1 when unknown.
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (callbacks != null) {
                    callbacks.onProgressChanged(receiver, done, size);
                }
            }
            out.close();
            // True only once the whole stream has been copied and the output closed.
            written = true;
        } catch (IOException e) {
            Log.e(TAG, "writeToFile " + file + " " + e.getMessage());
        } finally {
            try {
                // The input is closed whatever happened, so callers need not close it.
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "writeToFile close " + e.getMessage());
            }
        }
        return written;
    }

    /**
     * Downloads to a file; size -1 means the server's length. The authorization value is sent when given
     */
    public static boolean downloadFromUrl(String url, String toPath, long size, ResultReceiver receiver,
                                          CloudStorageCallbacks callbacks, String authorization) {
        boolean downloaded = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Any 2xx status counts as success. For example, 206 passes, while 304 and 404 are
            // logged and give false.
            if (connection.getResponseCode() / 100 == 2) {
                File file = new File(toPath);
                ensureExists(file);
                // A negative size is replaced by the server's Content-Length, which is itself -1
                // when the server sends none.
                downloaded = writeToFile(connection.getInputStream(), file,
                        size >= 0 ? size : connection.getContentLength(), receiver, callbacks);
            } else {
                Log.e(TAG, "downloadFromUrl " + url + " " + connection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadFromUrl " + url + " " + e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting in every case frees the connection, even after an error.
                connection.disconnect();
            }
        }
        return downloaded;
    }
}
