package com.ixterel.airtameapp.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.ConversionManager;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionStatus;
import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Lists the files of one mode and tab. Thumbnails load on AsyncTasks, and decoded rows are cached
 * in memory under the row position as a string key.
 */
public class DocListAdapter extends ArrayAdapter<String> {
  DocListFragment fragment;
  DocExplorerFragment.ExplorerCallback callback;
  int modeId, tabPosition;
  private int maxNbVisibleItems;
  Bitmap brokenIcon;
  private Bitmap documentIcon, cloudFolder, localFolder;
  private int shortAnimationDuration;

  DataManager dataManager;
  LruCache<String, DataHolder> dataMemCache;
  /**
   * Holds the load and download tasks that are still running, oldest first. It is only touched on
   * the UI thread: tasks are added while binding and removed in onPostExecute.
   */
  LinkedList<AsyncTask<ViewHolder, Void, DataHolder>> threadList = new LinkedList<>();
  int mediumAnimationDuration;
  int imageSize, docImageWidth, docImageHeight;

  public DocListAdapter(DocListFragment fragment, DocExplorerFragment.ExplorerCallback callback,
                        int resource, String[] fileList, int modeId, int tabPosition, int maxNbVisibleItems) {
    super(fragment.getActivity(), resource, fileList);
    this.fragment = fragment;
    this.callback = callback;
    this.modeId = modeId;
    this.tabPosition = tabPosition;
    this.maxNbVisibleItems = maxNbVisibleItems;
    // Each adapter holds the data manager for its own mode and tab, so support and status checks
    // apply to this list only.
    dataManager = MainDataManager.getManager(modeId, tabPosition);
    setupResources(fragment);
    setupRamCache();
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    ViewHolder holder;

    // Recycled rows reuse the ViewHolder stored in their tag. setupViewHolder re-binds every
    // field, so a new holder and a reused one end up alike.
    if(row == null) {
      LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
      row = inflater.inflate(R.layout.folder_row, parent, false);

      holder = new ViewHolder();
    } else {
      holder = (ViewHolder)row.getTag();
    }
    setupViewHolder(position, row, holder);

    // set text and icon from cache or right in
    addDataToView(position, holder);

    return row;
  }

  private void addDataToView(int position, ViewHolder holder) {
    // A cached entry means this position was fully loaded before. A null entry starts a LoadImage
    // task further down.
    DataHolder data = dataMemCache.get("" + position);

    MediaModel media = new ListMediaModel(modeId, tabPosition, position);
    ItemInfo info = media.getItemInfo();
    String path = media.getFilePath();
    String caption = Utils.getFileExtension(path);
    String text = Utils.capitalizeFirstLetter(info.getMetadata().name());

    String statusText = getStatusText(media, info);
    if(statusText != null) {
      holder.statusText.setText(statusText);
      holder.statusText.setVisibility(View.VISIBLE);
    } else {
      holder.statusText.setVisibility(View.GONE);
    }

    holder.docName.setText(text);
    holder.docName.setVisibility(View.VISIBLE);

    if(media.isCloudImage()) {
      holder.typeIcon.setVisibility(View.GONE);
      holder.maskIcon.setVisibility(View.GONE);
      holder.sideIcon.setVisibility(View.GONE);
      holder.convertBar.setVisibility(View.GONE);
    } else {  // conversions
      holder.background.setVisibility(View.GONE);
      if(dataManager.isSupported(info.getMetadata())) {
        // Supported documents show the type and mask icons. Their thumbnail comes from the cache
        // or from LoadImage.
        setupDocumentIcons(holder, caption, media.getFilePath());
      } else {  // not supported
        // Unsupported items never start a task, so their default icon is set here right away.
        if(info.getMetadata().isDirectory()) {
          hideDocumentIcons(holder);
        } else {
          setupDocumentIcons(holder, caption, media.getFilePath());
        }
        holder.docImage.setImageBitmap(getDefaultIcon(media));
        holder.docImage.setVisibility(View.VISIBLE);
      }
      // setupDocumentIcons has just hidden the side icon, so it reappears only when adjustSideIcon
      // finds a supported item.
      adjustSideIcon(holder.sideIcon, info);
      adjustConvertBar(holder.convertBar, info);
    }

    // eventually set the bitmap if in list already
    if(data != null && data.bitmap != null) {
      // A cached bitmap is applied without the fade-in. Only bitmaps that arrive asynchronously
      // get animated.
      adjustImage(holder, media, data.bitmap);
    }
    // extract data if not in cache and the item is a cloud image or a supported document
    if(data == null && (media.isCloudImage() || dataManager.isSupported(info.getMetadata()))) {
      // An unsupported item has no cache entry, yet it never reaches this call, so it never gets a
      // background task.
      extractImageAsync(holder);
    }
  }

  // side icons
  final void adjustSideIcon(ImageView sideIcon, ItemInfo info) {
    // In cloud mode, finished conversions and images get no side icon. Elsewhere only supported
    // items get one, and its drawable matches the action chosen in OnSideIconClickListener.
    if(MainDataManager.isCloud(modeId) &&
       (info.getStatus().state == ConversionState.COMPLETE || info.isImage())) {
      sideIcon.setVisibility(View.GONE);
    } else {  // is supported or downloaded image
      if(dataManager.isSupported(info.getMetadata().path(), info.getMetadata().isDirectory())) {
        if(info.getStatus().state == ConversionState.COMPLETE) {
          sideIcon.setImageResource(MainDataManager.isStarred(info.getMetadata().path()) ?
                                    R.drawable.folder_starred_selector : R.drawable.folder_star_selector);
        } else if(info.getStatus().state == ConversionState.UNDEFINED ||
                  info.getStatus().state == ConversionState.ERROR ||
                  info.getStatus().state == ConversionState.CANCELLED) {
          sideIcon.setImageResource(R.drawable.folder_convert_selector);
        } else {  // currently converting
          sideIcon.setImageResource(R.drawable.folder_cancel_selector);
        }
        // While cancelling, the icon keeps its layout space but cannot be seen or tapped, so no
        // second cancel can be sent.
        sideIcon.setVisibility(info.getStatus().state == ConversionState.CANCELLING ?
                               View.INVISIBLE : View.VISIBLE);
      }
    }
  }

  final void adjustConvertBar(ProgressBar convertBar, ItemInfo info) {
    if(info.getStatus().state == ConversionState.COMPLETE) { // hide
      convertBar.setVisibility(View.GONE);
    } else if(info.getStatus().state == ConversionState.UNDEFINED ||
              info.getStatus().state == ConversionState.ERROR ||
              info.getStatus().state == ConversionState.CANCELLED) {  // hide
      // The progress is reset so a recycled row does not keep an old value for its next
      // conversion.
      convertBar.setProgress(0);
      convertBar.setVisibility(View.GONE);
    } else {  // display
      convertBar.setProgress(info.getStatus().progress);
      convertBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns null for cloud items and for folders with no entries, and the status line is then
   * hidden. Example: 2 subfolders plus 3 pdf and 1 doc give "2 directories, 3 pdf…, 1 doc…", with
   * the plural part left to Utils.getPlural. HashMap iteration order is unspecified, so the order
   * of extensions can vary.
   */
  private String adjustFolderDetails(MediaModel media) {
    String folder = null;
    if(!media.isCloud()) {
      ItemInfo folderInfo = media.getFolderInfo();
      Map<String, Integer> map = new HashMap<>();
      int nbFolders = 0;
      if(folderInfo != null) { // sort all file extensions
        for(ItemInfo item : folderInfo.fileList.values()) {
          // Document directories are counted by their extension as files, not as folders.
          if(!item.getMetadata().isDirectory() ||
             Utils.isDocumentDirectory(item.getMetadata().path())) { // file extensions
            String extension = getShortExtension(Utils.getFileExtension(item.getMetadata().path()));
            Integer nb = map.get(extension);
            if(nb == null) nb = 0;
            map.put(extension, ++nb);
          } else {
            ++nbFolders;
          }
        }
      }
      if(nbFolders > 0 || map.size() > 0) {
        folder = "";
      }
      if(nbFolders > 0) { // add folders
        // With exactly one extension the folder count is joined by " & ". With more it is joined
        // by ", ", and the extension list supplies its own " & ".
        folder += nbFolders + " director" + (nbFolders > 1 ? "ies" : "y");
        if(map.size() > 1) {
          folder += ", ";
        } else if(map.size() == 1) {
          folder += " & ";
        }
      }
      // put extensions together with &
      if(map.size() > 0) {
        int i = 0;
        // The item at index size-2 is followed by " & ", earlier items by ", ", and the last one
        // by nothing. With a single extension nbSep is -1, so no separator is added.
        int nbSep = map.size() - 2;
        for(String key : map.keySet()) {
          folder += map.get(key) + " " + key + Utils.getPlural(map.get(key), key);
          if(i == nbSep) {  // add and
            folder += " & ";
          } else if(i < nbSep) {  // add comma
            folder += ", ";
          }
          ++i;
        }
      }
    }
    return folder;
  }

  // File extensions as we want them to appear in Doc Explorer
  private String getShortExtension(String extensionName) {
    // "key.zip" becomes "key" and "pptx" becomes "ppt". Only the ".zip" or trailing "x" is
    // dropped. An empty string is returned unchanged.
    if(extensionName.endsWith(".zip")) {
      extensionName = extensionName.substring(0, extensionName.indexOf(".zip"));
    } else if(extensionName.endsWith("x")) {
      extensionName = extensionName.substring(0, extensionName.lastIndexOf("x"));
    }
    return extensionName;
  }

  private void setupDocumentIcons(ViewHolder holder, String caption, String path) {
    int type = typeToRes(path); // select type icon
    // -1 means no known extension, and the type icon is hidden.
    if(type != -1) {
      holder.typeIcon.setImageDrawable(fragment.getResources().getDrawable(type));
      holder.typeIcon.setVisibility(View.VISIBLE);
    } else {
      holder.typeIcon.setVisibility(View.GONE);
    }
    holder.maskIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.folder_mask_selector));
    holder.maskIcon.setVisibility(View.VISIBLE);
    holder.sideIcon.setVisibility(View.GONE);
  }

  // type to thumbnail image
  private int typeToRes(String path) {
    String extension = Utils.getFileExtension(path);
    if(extension.equals("pdf")) {
      return R.drawable.folder_type_pdf_selector;
    } else if(extension.equals("ppt") || extension.equals("pptx")) {
      return R.drawable.folder_type_ppt_selector;
    } else if(extension.equals("doc") || extension.equals("docx")) {
      return R.drawable.folder_type_doc_selector;
    } else if(extension.equals("xls") || extension.equals("xlsx")) {
      return R.drawable.folder_type_xls_selector;
    } else if(extension.equals("ods")) {
      return R.drawable.folder_type_ods_selector;
    } else if(extension.equals("odp")) {
      return R.drawable.folder_type_odp_selector;
    } else if(extension.equals("odt")) {
      return R.drawable.folder_type_odt_selector;
    } else if(extension.equals("key") || extension.equals("key.zip")) {
      return R.drawable.folder_type_keynote_selector;
    } else if(extension.equals("pages") || extension.equals("pages.zip")) {
      return R.drawable.folder_type_pages_selector;
    } else if(extension.equals("numbers") || extension.equals("numbers.zip")) {
      return R.drawable.folder_type_numbers_selector;
    }
    return -1;
  }

  private void hideDocumentIcons(ViewHolder holder) {
    holder.background.setVisibility(View.GONE);
    holder.typeIcon.setVisibility(View.GONE);
    holder.maskIcon.setVisibility(View.GONE);
    holder.sideIcon.setVisibility(View.GONE);
  }

  final String getStatusText(MediaModel media, ItemInfo info) {
    String statusText = null;
    if(media.isCloudImage()) { // file download
      statusText = null;
    } else {  // conversions
      statusText = getDocText(media, info);
    }
    return statusText;
  }

  private String getDocText(MediaModel media, ItemInfo info) {
    // display text info
    String statusText;
    if(dataManager.isSupported(info.getMetadata())) {
      if(info.getStatus().state == ConversionState.COMPLETE) {  // "Converted"
        statusText = info.getStatus().nbSlidesTotal == 1 ? "1 slide" : info.getStatus().nbSlidesTotal + " slides";
      } else if(info.getStatus().state == ConversionState.DOWNLOAD_JPG) { // Downloading page status
        // nbSlidesDownloaded counts finished slides, so one is added to show the slide in
        // progress. With 2 of 10 done this reads "Downloading 3 / 10 slides...". PDFs are rendered
        // locally, so they say "Converting" instead.
        statusText = ((media.isLocalPdf() || media.isCloudPdf()) ? "Converting " : "Downloading ") +
            (info.getStatus().nbSlidesDownloaded + 1) + " / " + info.getStatus().nbSlidesTotal + " slides...";
      } else if(info.getStatus().state == ConversionState.UNDEFINED) {  // "Needs to be converted"
        statusText = "Needs to be converted";
      } else if(info.getStatus().state == ConversionState.CONVERTING) { // "Converting..."
        statusText = "Converting...";
      } else if(info.getStatus().state == ConversionState.CANCELLING) { // "Cancelling..."
        statusText = "Cancelling...";
      } else if(info.getStatus().state == ConversionState.CANCELLED) {  // "Conversion cancelled"
        statusText = "Conversion cancelled";
      } else if(info.getStatus().state == ConversionState.WAIT) {  // "Waiting..."
        statusText = "Waiting...";
      } else if(info.getStatus().state == ConversionState.ERROR) {  // "Conversion failed"
        statusText = "Conversion failed";
      } else if(info.getStatus().state == ConversionState.DOWNLOAD_FILE) {  // "Downloading..."
        statusText = "Downloading...";
      } else {  // any other state --> "Uploading..."
        statusText = "Uploading...";
      }
    } else if(info.getMetadata().isDirectory()) {  // folder path info
      statusText = adjustFolderDetails(media);
    } else {  // unknown / not supported document
      statusText = "Format not supported";
    }
    return statusText;
  }

  final Bitmap getDefaultIcon(MediaModel media) {
    ItemInfo info = media.getItemInfo();
    // Cloud images fall back to the broken image, folders to the cloud or local folder icon for
    // the current mode, and every other item to the generic document icon.
    return media.isCloudImage() ? brokenIcon : (info.getMetadata().isDirectory() ?
                                                    (MainDataManager.isCloud(modeId) ? cloudFolder : localFolder) :
                                                    documentIcon);
  }

  // Setup/cleanup
  private void setupViewHolder(int position, View row, ViewHolder holder) {
    holder.docImage = row.findViewById(R.id.document_image);
    // The position tag is how async tasks detect a recycled row. It must be set on every bind,
    // before any task reads it.
    holder.docImage.setTag(position);
    // Clears the previous item's bitmap so a recycled row does not show it while the new one
    // loads.
    holder.docImage.setImageBitmap(null);
    holder.cloudImage = row.findViewById(R.id.cloud_image);
    holder.cloudImage.setTag(position);
    holder.cloudImage.setImageBitmap(null);
    holder.maskIcon = row.findViewById(R.id.document_icon_mask);
    holder.background = row.findViewById(R.id.document_image_background);
    holder.docName = row.findViewById(R.id.document_name);
    holder.typeIcon = row.findViewById(R.id.document_type);
    holder.statusText = row.findViewById(R.id.document_text2);
    holder.docName.setText("");
    holder.statusText.setText(null);
    holder.sideIcon = row.findViewById(R.id.document_side_icon);
    // A new listener is created on every bind so the click acts on the position now shown, not on
    // the row's earlier one.
    holder.sideIcon.setOnClickListener(new OnSideIconClickListener(position));
    holder.convertBar = row.findViewById(R.id.convert_progress);
    // set fonts to document name & statusText
    FontManager.setTypeface(fragment.getActivity().getBaseContext(),
                            holder.docName, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
    FontManager.setTypeface(fragment.getActivity().getBaseContext(),
                            holder.statusText, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
    row.setTag(holder);
  }

  private void setupRamCache() {
    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/8th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 8;
    // Example: with a 256 MB heap, maxMemory is 262144 KB and the cache gets 32768 KB.
    dataMemCache = new LruCache<String, DataHolder>(cacheSize) {
      @Override
      protected int sizeOf(String key, DataHolder data) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return data.bitmap.getByteCount() / 1024;
      }
    };
  }

  private void setupResources(DocListFragment fragment) {
    imageSize = fragment.getResources().getDimensionPixelSize(R.dimen.folder_row_height);
    // Stored as a pixel area, not a side length. A 100 px row gives 10000.
    imageSize = imageSize * imageSize;
    docImageWidth = fragment.getResources().getDimensionPixelSize(R.dimen.document_image_width);
    docImageHeight = fragment.getResources().getDimensionPixelSize(R.dimen.document_image_height);
    shortAnimationDuration = fragment.getResources().getInteger(android.R.integer.config_shortAnimTime);
    mediumAnimationDuration = fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    brokenIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.broken_image_thumbnail);
    cloudFolder = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.folder_row_cloud);
    localFolder = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.tab_local_disabled_selector);
    documentIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.document_icon);
  }

  public void clearMemCache() {
    // Tasks are cancelled first, so fewer of them write fresh entries after the cache is emptied.
    stopThreads();
    dataMemCache.evictAll();
  }

  public void stopThreads() {
    Log.d("IxterelPresent", "Stopping file list threads");
    for(AsyncTask<ViewHolder, Void, DataHolder> task : threadList) {
      // cancel(true) also interrupts work already running. A cancelled AsyncTask does not run
      // onPostExecute, so it never removes itself from threadList: the list is emptied here.
      task.cancel(true);
    }
    threadList.clear();
  }

  // Shortcuts methods
  private void extractImageAsync(ViewHolder holder) {
    ensureMaxThread();
    threadList.addLast(new LoadImage().execute(holder));
  }

  final void ensureMaxThread() {
    // At most one task is dropped per call, so the list holds up to maxNbVisibleItems + 1 tasks.
    // With a limit of 8, adding a 10th task cancels the oldest and 9 remain.
    if(threadList.size() > maxNbVisibleItems) {
      removeOldestThread();
    }
  }

  // Remove and stop the oldest element in the list
  // Thread will be eventually destroyed later...
  private void removeOldestThread() {
    Log.w("IxterelPresent", "Remove oldest extract thread");
    // Must be removed here: cancellation skips onPostExecute, where tasks normally remove
    // themselves.
    threadList.getFirst().cancel(true);
    threadList.removeFirst();
  }

  // conditionally apply the image
  final void adjustImage(ViewHolder holder, MediaModel media, Bitmap bitmap) {
    if(media.isCloudImage()) {
      holder.cloudImage.setImageBitmap(bitmap);
      holder.cloudImage.setVisibility(View.VISIBLE);
    } else {  // document icon list
      holder.docImage.setImageBitmap(bitmap);
      holder.docImage.setVisibility(View.VISIBLE);
    }
  }

  // animate folder row
  final void animateFolderRow(ViewHolder holder, MediaModel media) {
    if(media.isCloudImage()) {
      holder.cloudImage.setAlpha(0f);
      holder.cloudImage.animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null);
    } else {  // conversion
      holder.docImage.setAlpha(0f);
      holder.docImage.animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null);
    }
  }

  /**
   * Downloads the image of a row asynchronously
   */
  private class DownloadImage extends AsyncTask<ViewHolder, Void, DataHolder> {
    private DataHolder data;
    private ViewHolder holder;
    private ListMediaModel media;
    private int pos;

    public DownloadImage(DataHolder data) {
      this.data = data;
    }

    @Override
    protected DataHolder doInBackground(ViewHolder... params) {
      holder = params[0];
      // The position is read on the worker thread. The tag can change afterwards if the row is
      // recycled.
      pos = (Integer)holder.docImage.getTag();

      media = new ListMediaModel(modeId, tabPosition, pos);
      ItemInfo info = media.getItemInfo();

      if(data != null && info != null) {
        // download medium size thumbnail from server
        String filePath = media.getSlidePath(pos, false);
        // Fetches the item's medium-size thumbnail, then reads it back from disk. If nothing can
        // be read, the broken icon is used, so the cache entry always has a bitmap.
        media.getManager().downloadImage(info.getMetadata(), filePath, false);
        // load newly downloaded medium size thumbnail
        data.bitmap = DiskManager.extractThumbnail(media, pos, imageSize);
        data.download = false;
        if(data.bitmap == null) {
          data.bitmap = brokenIcon;
        }
        // update consistent memory cache
        dataMemCache.put("" + pos, data);
        // update bitmap holder
        BitmapHolder.put(media, pos, data.bitmap);
      }
      return data;
    }

    @Override
    protected void onPostExecute(DataHolder data) {
      // apply data after extraction
      if(!holder.docImage.getTag().equals(pos)) {  // check view position matches async load position
        Log.w("IxterelPresent", "Discard download for position " + pos  + "!");
      } else if(data != null && data.bitmap != null) {
        adjustImage(holder, media, data.bitmap);
        animateFolderRow(holder, media);
      }
      threadList.remove(this);
    }
  }

  /**
   * Update image asynchronously
   */
  private class LoadImage extends AsyncTask<ViewHolder, Void, DataHolder> {
    private ItemInfo info;
    private ViewHolder holder;
    private MediaModel media;
    private int pos;

    @Override
    protected DataHolder doInBackground(ViewHolder... params) {
      holder = params[0];
      pos = (Integer)holder.docImage.getTag();
      // get info from generated holder
      media = new ListMediaModel(modeId, tabPosition, pos);
      info = media.getItemInfo();
      DataHolder data;

      // Without item info nothing can be shown, and onPostExecute skips the row.
      if(info == null) {
        Log.e("IxterelPresent", "LoadImage null info!");
        data = null;
      } else {
        data = dataMemCache.get("" + pos);

        if(data == null) {
          data = new DataHolder();

          if(media.isCloudImage()) {
            // load the thumbnail of the actual position from disk RAM
            data.bitmap = DiskManager.extractThumbnail(media, pos, imageSize);
            if(data.bitmap == null) {
              data.download = true;
            } else {  // update consistent memory cache
              BitmapHolder.put(media, pos, data.bitmap);
            }
          } else {  // generate thumbnails
            if(dataManager.isSupported(info.getMetadata())) {
              // This must run before the COMPLETE check below, so files whose slides are already
              // on disk can get a thumbnail.
              if(info.getStatus().state == ConversionState.UNDEFINED) { // check undefined status
                updateConversionStatus(media.getModeId(), info);
              }
              if(info.getStatus().state == ConversionState.COMPLETE) {  // extract thumbnail
                // Slide 0 is the first slide. It is cropped to the row's image size.
                data.bitmap = DiskManager.extractThumbnail(media, 0, docImageWidth * docImageHeight);  // actual cropping is done by Utils.cropRectangle on next line
                data.bitmap = Utils.cropRectangle(data.bitmap, docImageWidth, docImageHeight);
              }
            }
          }
          data.statusText = getStatusText(media, info);
          // Pending downloads are not cached, so a rebind before the download finishes tries
          // again.
          if(!data.download) {  // ready to apply
            if(data.bitmap == null) {
              data.bitmap = getDefaultIcon(media);
            }
            // update consistent memory cache
            dataMemCache.put("" + pos, data);
          }
        }
      }
      return data;
    }

    @Override
    protected void onPostExecute(DataHolder data) {
      // apply data after extraction
      if(!holder.docImage.getTag().equals(pos)) { // check view position matches async load position
        Log.w("IxterelPresent", "Discard thumbnail for position " + pos  + "!");
      } else if(data != null && info != null) {
        // update image & status text
        if(data.bitmap != null) {
          adjustImage(holder, media, data.bitmap);
        }
        if(data.statusText != null) {
          holder.statusText.setText(data.statusText);
          holder.statusText.setVisibility(View.VISIBLE);
        } else {
          holder.statusText.setVisibility(View.GONE);
        }
        // update other UI elements which may differ in conversion state
        adjustSideIcon(holder.sideIcon, info);
        adjustConvertBar(holder.convertBar, info);
        // update download & animation state and start downloading if necessary
        if(data.download) { // start download - modifies consistent cache and fades image(s) in
          downloadImageAsync(data, holder);
        } else if(data.bitmap != null) {  // finished thumbnail update & animation
          animateFolderRow(holder, media);
        }
      }
      threadList.remove(this);
    }

    private void downloadImageAsync(DataHolder data, ViewHolder holder) {
      ensureMaxThread();
      threadList.addLast(new DownloadImage(data).execute(holder));
    }

    // update conversion status if unknown, but already complete
    private void updateConversionStatus(int modeId, ItemInfo info) {
      // A slide count above zero means earlier output exists, and the item is marked complete with
      // every slide done and progress at 100.
      int nbSlides = Utils.getNbSlides(modeId, info);
      if(nbSlides > 0) { // conversion already completed
        ConversionStatus status =
            new ConversionStatus(ConversionState.COMPLETE, nbSlides, nbSlides, null, 100);
        dataManager.setStatus(dataManager.getFolderPath(), media.getFilePath(), status);
      }
    }
  }

  /**
   * ON CLICK SIDE ICON LISTENER - Response to star icon pressed (local), cancel icon -
   * pressed (server), convert icon pressed (undefined state).
   */
  private class OnSideIconClickListener implements View.OnClickListener {
    private int filePosition;

    public OnSideIconClickListener(int filePosition) {
      this.filePosition = filePosition;
    }

    @Override
    public void onClick(View view) {
      // determine which action should be performed depending on status state
      MediaModel media = new ListMediaModel(modeId, tabPosition, filePosition);
      ItemInfo info = media.getItemInfo();

      // The action follows the same states that chose the icon in adjustSideIcon: star when
      // complete, convert when idle or failed, cancel otherwise.
      if (info.getStatus().state == ConversionState.COMPLETE) {
        // toggle starred item from hash map
        MainDataManager.toggleStarred(info);
        // set correct star icon
        adjustStarIcon((ImageView) view, media.getFilePath());
        // notify activity to update the list accordingly
        callback.toggleStarred();
      } else if (info.getStatus().state == ConversionState.UNDEFINED ||
          info.getStatus().state == ConversionState.ERROR ||
          info.getStatus().state == ConversionState.CANCELLED) {
        // not data available? display toast
        if (!Utils.isDataAvailable(getContext()) && !media.isLocalPdf()) {
          callback.showNetworkError();
        } // data available? Make a call to convert the corresponding file.
        else {
          ConversionManager manager = new ConversionManager(fragment.getActivity(), media);
          manager.convert();
        }
      } else {  // cancel conversion
        // retrieve the conversion tracker for this file, so we can send a cancel request
        ConversionManager converter = ConversionTracker.get(media.getFilePath());
        // There may be no tracked converter for this file, and then the tap does nothing.
        if (converter != null) {
          converter.cancel();
        }
      }
    }

    private void adjustStarIcon(ImageView icon, String filePath) {
      // retrieve star mode
      boolean isStarred = MainDataManager.isStarred(filePath);
      icon.setImageResource(isStarred ? R.drawable.folder_starred_selector : R.drawable.folder_star_selector);
      animateStarIcon(icon);

      Utils.logEvent("star", isStarred ? "starred" : "unstarred", fragment.getActivity().getApplication());

      // in the case where a file is unstarred and the now playing screen is displayed..
      if (!isStarred) {
        // An item that was just unstarred must not stay on the now-playing screen.
        callback.hideNowPlaying(filePath);
      }
    }

    private void animateStarIcon(ImageView icon) {
      icon.setAlpha(0f);
      icon.animate().alpha(1f).setDuration(mediumAnimationDuration).setListener(null);
    }
  }

  /**
   * VIEW HOLDER (holds reference to a generated row)
   */
  private static class ViewHolder {
    ImageView docImage, cloudImage; // document icon / downloaded image
    TextView docName, statusText; // document information
    ImageView typeIcon, maskIcon; // type icon & mask over bitmap
    ImageView sideIcon; // right side icon
    View background; // rectangle background element
    ProgressBar convertBar; // progress rectangle
  }

  /**
   * DATA HOLDER (holds adapter row data for consistent cache)
   */
  static class DataHolder {
    Bitmap bitmap; // downloaded image if complete
    /**
     * True while a cloud image still has to be downloaded. Such entries are not in the cache yet.
     */
    boolean download; // flag to download image if necessary
    String statusText; // conversion status text
  }
}
