/*
 * Converts one media file into a set of JPG slides by chaining background services and acting on
 * each of their replies in onReceiveResult. The media kind picks the first step: a local PDF is
 * rendered page by page, a shareable cloud file is shared by link, other cloud files are
 * downloaded first, a document directory is zipped, and anything else goes straight to the remote
 * conversion server. Each request carries the same ResponseReceiver, so every reply comes back
 * here, and the state field decides what the reply means and which request goes out next. After
 * each reply updateUI advances progress, stores a ConversionStatus with the media's manager and
 * broadcasts the state. The entry point is convert, which registers the instance with
 * ConversionTracker before anything is sent.
 */
package com.ixterel.airtameapp.conversion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.fragment.dialog.ConvertFileFragment;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.airtameapp.service.CloudConvertService;
import com.ixterel.airtameapp.service.CloudConvertService.Verb;
import com.ixterel.airtameapp.service.CloudStorageService;
import com.ixterel.airtameapp.service.CloudStorageService.Command;
import com.ixterel.airtameapp.service.LocalPdfService;
import com.ixterel.airtameapp.service.ResponseReceiver;
import com.ixterel.airtameapp.service.ZIPService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives every service reply through onReceiveResult, and the value of state at that moment
 * decides how the reply is parsed.
 */
public class ConversionManager implements ResponseReceiver.Receiver {
    private static final String TAG               = "IxterelPresent";
    private static final String PARAMS            = "com.ixterel.airtameapp.request_params";
    private static final String HTTP_VERB         = "com.ixterel.airtameapp.http_verb";
    private static final String RESPONSE_RECEIVER = "com.ixterel.airtameapp.response_receiver";
    private static final String MODE_ID           = "com.ixterel.airtameapp.mode_id";

    /**
     * The system property overrides the default create endpoint, and sendCreateRequest posts to
     * this address.
     */
    private static final String SERVER_URL        = System.getProperty("conversion.server.url",
                                                        "https://api.cloudconvert.org/process");
    private static final String API_KEY           = "apikey";
    private static final String API_KEY_VALUE     = "YOUR_CLOUDCONVERT_API_KEY";
    private static final String INPUT_FORMAT      = "inputformat";
    private static final String OUTPUT_FORMAT     = "outputformat";
    private static final String FILE               = "file";
    private static final String FILENAME           = "filename";
    private static final String CREATE_URL        = "url";
    private static final String STEP              = "step";
    private static final String MESSAGE           = "message";
    private static final String PERCENT           = "percent";
    private static final String COMPLETED_OUTPUT  = "output";
    private static final String COMPLETED_EXT     = "ext";
    private static final String COMPLETED_URL     = "url";
    private static final String COMPLETED_FILES   = "files";
    private static final String COMPLETED_FILENAME = "filename";

    /**
     * These are compared case-insensitively with the step field of each status reply to choose the
     * next state.
     */
    private static final String STEP_INPUT      = "input";
    private static final String STEP_FINISHED   = "finished";
    private static final String STEP_WAIT       = "wait";
    private static final String STEP_CONVERT    = "convert";
    private static final String STEP_ERROR      = "error";

    private static final String EXTENSION_PDF   = "pdf";
    private static final String EXTENSION_JPG   = "jpg";

    /**
     * Package-private so other classes in the package can read it; savedState holds the last state
     * for which updateProgress added a step.
     */
    ConversionState state = ConversionState.UNDEFINED;
    private ConversionState savedState = state;

    /**
     * Holds the URL-encoded output file names from the finished reply, indexed by nbDownload when
     * each slide is fetched.
     */
    private ArrayList<String> fileList = new ArrayList<>();
    private ResponseReceiver receiver;
    /**
     * The process URL from the create reply, used by the status, upload and cancel requests; it is
     * set back to null once a cancel is sent.
     */
    private String           uploadUrl;
    /**
     * Path or name of the conversion input, rewritten as the flow moves on: cloud file name, zip
     * path, local download path, or the name of a server-side PDF.
     */
    private String           uploadedFile;
    /**
     * When true, the input already sits at downloadUrl, so the upload request asks the server to
     * fetch it rather than sending a local file.
     */
    private boolean          fileOnServer;
    private String           downloadUrl;
    /**
     * Set only for document directories, so that the zip is deleted once conversion completes.
     */
    String                   zipFile;
    private Metadata         metadata;
    private int              nbSlidesTotal;
    private int              nbDownload;
    /**
     * Percent shown to the user, from 0 to 100, raised by progressStep on qualifying replies.
     */
    private double           progress;
    private double           progressStep;
    private MediaModel media;
    private ItemInfo fileInfo;
    private FragmentActivity activity;

    public ConversionManager(FragmentActivity activity, MediaModel newMedia) {
        this.activity = activity;
        media = newMedia.copy();
        uploadedFile = media.getFilePath();
        fileInfo = media.getItemInfo();
        metadata = fileInfo.getMetadata();
    }

    /**
     * Cancels current conversion.
     */
    public void cancel() {
        // A cancel is sent right away only while the server is converting; in other states the
        // CANCELLING state is picked up by the next delayed status check or the next reply, which
        // then calls cancelConversion.
        if (state == ConversionState.CONVERTING) {
            createCancelRequest();
        }

        state = ConversionState.CANCELLING;
        updateUI();
    }

    public void continueConversion() {
        // A new receiver is made on each start so the replies from this run are delivered to this
        // instance.
        setupReceiver();

        // The first branch that matches sets the starting state; media that matches none is sent
        // to the server with its own file path as input.
        if (media.isLocalPdf()) {
            convertLocalFile();
        } else if (media.isCloudShareable()) {
            convertCloudFile();
        } else if (media.isCloud()) {
            downloadCloudFile();
        } else if (media.isDocumentDirectory()) {
            convertDocumentDirectory();
        } else {
            state = ConversionState.PREPARE;
            sendCreateRequest();
        }

        // Runs after the branches because the step size depends on nbSlidesTotal, which
        // extractNbSlides has already set for local PDFs.
        setupProgress();
        updateUI();
        logConversionStart();

    }

    /**
     * Main method to start conversion.
     */
    public void convert() {
        // The conversion is registered under the media path, the key get and remove use, before the
        // permission check, so it is already tracked while the dialog is shown. PDFs skip the
        // dialog. A retry starts again from the media file.
        uploadedFile = media.getFilePath();
        fileOnServer = false;
        nbSlidesTotal = 0;
        nbDownload = 0;
        progress = 0;
        ConversionTracker.add(uploadedFile, this);

        if (ConversionTracker.isConversionAllowed() || media.isPdf()) {
            continueConversion();
        } else {
            showConvertDialog();
        }

    }

    final void cancelConversion() {
        // A non-null uploadUrl means a server process exists that still needs cancelling.
        if (uploadUrl != null) {
            createCancelRequest();
        }

        // Unregisters under the media path, the same key convert used with ConversionTracker.add.
        ConversionTracker.remove(media.getFilePath());
        state = ConversionState.CANCELLED;
    }

    private void checkUploadStatus() {
        // Polls the server once a second; the delayed check is also where a pending CANCELLING
        // becomes a real cancel and where CANCELLED stops polling.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == ConversionState.CANCELLING) {
                    cancelConversion();
                } else if (state != ConversionState.CANCELLED) {
                    sendStatusRequest();
                }
            }
        }, 1000);

    }

    private void computeProgressStep() {
        // With no known slide count, the step count is the ordinal gap from PREPARE to COMPLETE,
        // which is 5. For example, 10 slides give 11 steps, and a plain cloud file gives 5 + 1 = 6
        // steps, so each step is about 16.7.
        double nbSteps =(nbSlidesTotal > 0)?
                nbSlidesTotal +1:
                ConversionState.COMPLETE.compareTo(ConversionState.PREPARE);

        progressStep = 100 / (nbSteps + (media.isCloud()? 1 : 0)
                                + (media.isDocumentDirectory()? 1 : 0));
        // After a cloud download, progress is exactly 50, so the step is halved to fit the
        // remaining half. A cloud PDF of 10 pages gives 100 / 12 = 8.33, which is halved to about
        // 4.17.
        progressStep /= (progress == 50.0)? 2 : 1;
    }

    private void convertCloudFile() {
        state = ConversionState.SHARE_LINK;
        // Using the cloud name means the create request takes its input format from that name's
        // extension.
        uploadedFile = metadata.name();
        sendCloudShareRequest();
    }

    private void convertDocumentDirectory() {
        // Check if zip of document folder has already been created and send
        // create request or request to zip the document directory
        String id = Utils.generateFileKey(metadata);
        // The zip name is built from the metadata key and the original file extension, and it is
        // placed in the zip cache, so a repeat conversion of the same directory finds the same
        // file.
        uploadedFile = DiskManager.getZipCache() + "/" + id + "." +
                        Utils.getFileExtension(media.getFilePath())
                        + ".zip";
        zipFile = uploadedFile;

        // An existing zip is reused and skips the ZIP step.
        if (new File(uploadedFile).exists()) {
            state = ConversionState.PREPARE;
            sendCreateRequest();
        } else {
            state = ConversionState.ZIP;
            sendZipRequest();
        }

    }

    private void convertLocalFile() {
        extractNbSlides();
        convertNextSlideLocal();
    }

    private void convertNextSlideLocal() {
        // Renders page nbDownload of uploadedFile; each reply arrives in DOWNLOAD_JPG, which
        // increments nbDownload and asks for the next page.
        String id = Utils.generateSlideKey(metadata, nbDownload);

        Intent intent = new Intent(activity, LocalPdfService.class);
        intent.setData(Uri.parse(uploadedFile));
        Bundle params = new Bundle();
        params.putInt(MODE_ID, media.getModeId());
        params.putString(LocalPdfService.SLIDE_KEY,id);
        params.putInt(LocalPdfService.CURRENT, nbDownload);
        intent.putExtra(PARAMS, params);
        intent.putExtra(HTTP_VERB, Verb.toString(Verb.GET));
        intent.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(intent);
    }

    private void createCancelRequest() {
        String url = uploadUrl + "/cancel";

        // A fresh receiver routes the cancel reply to this instance, and clearing uploadUrl
        // afterwards stops cancelConversion from sending a second cancel.
        setupReceiver();
        sendCancelRequest(url);
        uploadUrl = null;
    }

    private void deleteZipFile() {
        // Remove the cached zip file from disk
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                Log.w(TAG, "Delete ZIP " + zipFile);
                new File(zipFile).delete();
            }
        });
    }

    private void downloadCloudFile() {
        state = ConversionState.DOWNLOAD_FILE;
        Intent service = new Intent(activity, CloudStorageService.class);
        String sourceFileUrl = metadata.downloadUrl();
        service.setData(Uri.parse(sourceFileUrl));

        String id = Utils.generateFileKey(metadata);
        // A source URL ending in pdf forces a pdf extension; otherwise the extension comes from
        // uploadedFile, which at this point is still the media path set by convert.
        String extension = sourceFileUrl.endsWith(EXTENSION_PDF)?
                EXTENSION_PDF :
                Utils.getFileExtension(uploadedFile);
        String filePath = Utils.getDownloadPath(media.getModeId(), id, extension);
        // uploadedFile now points to the local copy, and handleCloudDownload checks its extension
        // once the download is done.
        uploadedFile = filePath;

        Bundle params = new Bundle();
        params.putInt(CloudStorageService.COMMAND,
                CloudStorageService.Command.DOWNLOAD.getId());
        params.putString(CloudStorageService.TO_PATH, filePath);
        params.putInt(MODE_ID, media.getModeId());
        params.putLong(CloudStorageService.FILE_SIZE, metadata.size());
        params.putString(CloudStorageService.FILE_ID, metadata.id());
        service.putExtra(PARAMS, params);
        service.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(service);
    }

    private void downloadNextSlide() {
        String filename = fileList.get(nbDownload);
        String id = Utils.generateSlideKey(metadata, nbDownload);

        Intent intent = new Intent(activity, CloudConvertService.class);
        // The slide URL joins downloadUrl and the encoded file name from fileList at index
        // nbDownload.
        intent.setData(Uri.parse(downloadUrl + "/" + filename));
        Bundle params = new Bundle();
        params.putInt(MODE_ID, media.getModeId());
        params.putString(CloudConvertService.SLIDE_KEY,id);
        intent.putExtra(PARAMS, params);
        intent.putExtra(HTTP_VERB, Verb.toString(Verb.GET));
        intent.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(intent);
    }

    private void extractNbSlides() {
        Log.d(TAG, "extractNbSlides... " + media.getFilePath());
        state = ConversionState.DOWNLOAD_JPG;
        // DOWNLOAD_JPG finishes when nbDownload reaches this page count.
        nbSlidesTotal = LocalPdfService.getNbPages(uploadedFile);
        Log.d(TAG, "Counted " + nbSlidesTotal + " slides!");
    }

    private void handleCloudDownload() {
        // A downloaded PDF is rendered on the device page by page; any other file goes to the
        // server as a create request.
        if (uploadedFile.endsWith(EXTENSION_PDF)) {
            state = ConversionState.DOWNLOAD_JPG;
            extractNbSlides();
            convertNextSlideLocal();
        } else {
            state = ConversionState.PREPARE;
            sendCreateRequest();
        }

        setupProgress();
    }

    private boolean isCloudFileDownloading() {
        // While true, setupProgress and updateProgress leave progress alone, because the download
        // reply sets it directly.
        return media.isCloud() && (state == ConversionState.DOWNLOAD_FILE);
    }

    private boolean isCloudPdfConverting() {
        return media.isCloudPdf() && (state == ConversionState.DOWNLOAD_JPG);
    }

    private void logConversionStart() {
        Utils.logEvent("conversion state","start", activity.getApplication());
        Utils.logEvent("conversion type", Utils.getFileExtension(
                media.getFilePath()), activity.getApplication());
    }

    private void logConversionState() {
        if (state == ConversionState.COMPLETE) {
            Utils.logEvent("conversion state", "success", activity.getApplication());
        } else if (state == ConversionState.ERROR) {
            Utils.logEvent("conversion state", "error", activity.getApplication());
        } else if (state == ConversionState.CANCELLED) {
            Utils.logEvent("conversion state", "cancelled", activity.getApplication());
        }

    }

    /**
     * Reads the output object of a finished status reply and returns its extension; the caller
     * uses it to choose between a second server pass (pdf) and fetching slides.
     */
    private String parseConversionResponse(String response)
            throws UnsupportedEncodingException, JSONException {
        JSONObject jsonReceived = (JSONObject) new JSONTokener(response).nextValue();
        JSONObject output = jsonReceived.getJSONObject(COMPLETED_OUTPUT);
        String filename = output.getString(COMPLETED_FILENAME);
        String ext = output.getString(COMPLETED_EXT);
        downloadUrl = "https:".concat(output.getString(COMPLETED_URL));

        fileList.clear();
        // A zip output lists one entry per slide, a pdf output becomes the input of a second pass,
        // and any other output is a single slide.
        if (ext.equalsIgnoreCase("zip")) {
            JSONArray entries = output.getJSONArray(COMPLETED_FILES);

            for (int slide = 0; slide < entries.length(); slide++) {
                String slideName = entries.getString(slide);
                fileList.add(Utils.encodeUrl(slideName));
            }
        } else if (ext.equalsIgnoreCase(EXTENSION_PDF)) {
            uploadedFile = filename;
            fileOnServer = true;
        } else {
            fileList.add(Utils.encodeUrl(filename));
        }

        // For a pdf output the list stays empty, so this resets nbSlidesTotal to 0 until the
        // second pass finishes.
        nbSlidesTotal = fileList.size();
        Log.d(TAG, "parseDownloadUrl " + downloadUrl);

        return ext;
    }

    private void parseCreateResponse(String response) throws JSONException {
        Log.d(TAG, "parseCreateResponse " + response);
        JSONObject jsonReceived = (JSONObject) new JSONTokener(response).nextValue();
        uploadUrl = "https:".concat(jsonReceived.getString(CREATE_URL));
        Log.d(TAG, "parseUploadUrl " + uploadUrl);
    }

    /**
     * Only step drives the flow; message and percent are just logged, but a missing key still
     * throws JSONException and ends in ERROR.
     */
    private String parseStatusResponse(String response)
            throws JSONException {
        Log.d(TAG, "parseStatusResponse " + response);
        JSONObject jsonReceived = (JSONObject) new JSONTokener(response).nextValue();

        String step = jsonReceived.getString(STEP);
        String message = jsonReceived.getString(MESSAGE);
        int percent = jsonReceived.getInt(PERCENT);
        Log.d(TAG, message + " [" + step + "]  " + percent);

        return step;
    }

    private void sendCancelRequest(String url) {
        Log.d(TAG, "!!! sendCancelRequest " + url);
        Intent cancel = new Intent(activity, CloudConvertService.class);
        // The URL is uploadUrl with /cancel appended, built by createCancelRequest.
        cancel.setData(Uri.parse(url));

        cancel.putExtra(HTTP_VERB, Verb.toString(Verb.GET));
        cancel.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(cancel);
    }

    private void sendCloudShareRequest() {
        // The reply, handled in SHARE_LINK, carries the shared link, which becomes downloadUrl for
        // a server-side fetch.
        Intent service = new Intent(activity, CloudStorageService.class);
        service.setData(Uri.parse(media.getFilePath()));
        Bundle params = new Bundle();
        params.putInt(CloudStorageService.COMMAND, Command.SHARE.getId());
        params.putString(CloudStorageService.FILE_NAME, metadata.name());
        params.putString(CloudStorageService.FILE_ID, metadata.id());
        params.putInt(MODE_ID, media.getModeId());
        service.putExtra(PARAMS, params);
        service.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(service);
    }

    // Broadcast the conversion state to local listeners
    private void sendConversionUpdate() {
        Intent intent = new Intent("com.ixterel.airtameapp.conversion_update");
        media.configureIntent(intent);
        // Sends the enum id instead of the enum itself; listeners can map it back with
        // ConversionState.getState.
        intent.putExtra("com.ixterel.airtameapp.conversion_state", state.getInt());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void sendCreateRequest() {
        // The input format comes from uploadedFile, so every caller sets uploadedFile before
        // calling; the output format is always jpg.
        String inputFormat = Utils.getFileExtension(uploadedFile);

        Intent service = new Intent(activity, CloudConvertService.class);
        service.setData(Uri.parse(SERVER_URL));

        Bundle params = new Bundle();
        params.putString(INPUT_FORMAT, inputFormat);
        params.putString(OUTPUT_FORMAT, EXTENSION_JPG);
        params.putString(API_KEY, API_KEY_VALUE);
        service.putExtra(PARAMS, params);
        service.putExtra(HTTP_VERB, Verb.toString(Verb.POST));
        service.putExtra(RESPONSE_RECEIVER, receiver);
        Log.d(TAG, "sendCreateRequest " + inputFormat);
        activity.startService(service);
    }

    final void sendStatusRequest() {
        Intent status = new Intent(activity, CloudConvertService.class);
        // A GET on the process URL returns the status JSON that is parsed in the TRANSFER, WAIT
        // and CONVERTING states.
        status.setData(Uri.parse(uploadUrl));

        status.putExtra(HTTP_VERB, Verb.toString(Verb.GET));
        status.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(status);

    }

    private void sendUploadRequest() {
        Intent upload = new Intent(activity, CloudConvertService.class);
        upload.setData(Uri.parse(uploadUrl));

        Bundle params = new Bundle();
        // For server-side input, FILE holds the remote URL and FILENAME gives uploadedFile as the
        // name; otherwise FILE holds the local path to upload.
        params.putString(FILE, (fileOnServer)? downloadUrl : uploadedFile);
        params.putString(CloudConvertService.INPUT, (fileOnServer)?
                CloudConvertService.DOWNLOAD : CloudConvertService.UPLOAD);
        params.putString(OUTPUT_FORMAT, EXTENSION_JPG);
        if (fileOnServer) {
            params.putString(FILENAME,uploadedFile);
        }

        Log.d(TAG, "sendUploadRequest " + params.toString());
        upload.putExtra(PARAMS, params);
        upload.putExtra(HTTP_VERB, Verb.toString(Verb.POST));
        upload.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(upload);
    }

    private void sendZipRequest() {
        Intent intent = new Intent(activity, ZIPService.class);
        intent.setData(Uri.parse(media.getFilePath()));
        Bundle params = new Bundle();
        // The media directory is zipped into the cache path computed in convertDocumentDirectory,
        // and the reply arrives in the ZIP state.
        params.putString(ZIPService.ZIP, uploadedFile);
        intent.putExtra(PARAMS, params);
        intent.putExtra(RESPONSE_RECEIVER, receiver);
        activity.startService(intent);
    }

    private void setupProgress() {
        if (!isCloudFileDownloading()) {
            computeProgressStep();
        }
    }

    private void setupReceiver() {
        receiver = new ResponseReceiver(new Handler());
        receiver.setReceiver(this);
    }

    private void showConvertDialog() {
        String path = metadata.path();
        ConvertFileFragment dialog = ConvertFileFragment.newInstance(path);
        dialog.show(activity.getSupportFragmentManager(), "convert_dialog");
    }

    private void updateProgress() {
        if (!isCloudFileDownloading()) {
            // Only update progress once per state change
            if (media.isLocalPdf() || isCloudPdfConverting()) {
                progress += progressStep;
            } else if ((savedState != state)) {
                if (state != ConversionState.WAIT){
                    progress += progressStep;
                }

                savedState = state;
            }
        }
    }

    private void updateStatus() {
        // The progress cast truncates, so 33.33 is stored as 33.
        ConversionStatus status = new ConversionStatus(state,
                                    nbDownload,
                                    nbSlidesTotal,
                                    uploadUrl,
                                    (int)progress);
        media.getManager().setStatus(media.getFolderPath(), media.getFilePath(), status);
        logConversionState();
    }

    private void updateUI() {
        // Progress is updated first so the stored status and the broadcast carry the new percent.
        updateProgress();

        if (state == ConversionState.COMPLETE && media.isCloud()) {
            // Update local cache list of downloaded cloud files
            MainDataManager.addDownloadedFile(media.getModeId(), fileInfo);
        }
        updateStatus();
        sendConversionUpdate();
    }

    public boolean isFinished() {
        // CANCELLED and CANCELLING do not count as finished.
        return (state == ConversionState.COMPLETE) ||
                (state == ConversionState.ERROR);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String response = null;
        int response_value = -1;

        Log.d(TAG, "onReceiveResult " + resultCode + " " + state);
        // Result code 0 with a bundle means the service succeeded; anything else goes to the error
        // branch below.
        if ((resultCode == 0) && (resultData != null)) {
            response = resultData.getString("com.ixterel.airtameapp.response_result");
            response_value = resultData.getInt("com.ixterel.airtameapp.response_value");

            try {
                switch (state) {
                    case SHARE_LINK:
                        state = ConversionState.PREPARE;
                        // The shared link lets the server fetch the file itself instead of
                        // receiving an upload.
                        fileOnServer = true;
                        downloadUrl = response;
                        sendCreateRequest();
                        break;

                    case ZIP:
                        state = ConversionState.PREPARE;
                        sendCreateRequest();
                        break;

                    case PREPARE:
                        // The create reply supplies uploadUrl, which the upload request and every
                        // later status poll use.
                        parseCreateResponse(response);
                        state = ConversionState.TRANSFER;
                        sendUploadRequest();
                        break;

                    case TRANSFER:
                    case WAIT:
                    case CONVERTING:
                        // The upload reply and each status reply are both parsed as status JSON;
                        // each non-final step schedules another poll one second later.
                        String step = parseStatusResponse(response);
                        if (step.equalsIgnoreCase(STEP_INPUT)) {
                            state = ConversionState.TRANSFER;
                            checkUploadStatus();
                        } else if (step.equalsIgnoreCase(STEP_WAIT)) {
                            state = ConversionState.WAIT;
                            checkUploadStatus();
                        } else if (step.equalsIgnoreCase(STEP_CONVERT)) {
                            state = ConversionState.CONVERTING;
                            checkUploadStatus();
                        } else if (step.equalsIgnoreCase(STEP_FINISHED)) {
                            String ext = parseConversionResponse(response);
                            if (ext.equalsIgnoreCase(EXTENSION_PDF)) {
                                // The server turned the input into a PDF. A second process
                                // converts that PDF to jpg, and its input format comes from the
                                // PDF name now held in uploadedFile. Its steps share the progress
                                // left, so the bar ends at 100 and not beyond.
                                progressStep = (100 - progress) /
                                        ConversionState.COMPLETE.compareTo(ConversionState.PREPARE);
                                state = ConversionState.PREPARE;
                                sendCreateRequest();
                            } else {
                                state = ConversionState.DOWNLOAD_JPG;
                                downloadNextSlide();
                            }
                        } else if (step.equalsIgnoreCase(STEP_ERROR)) {
                            state = ConversionState.ERROR;
                        }
                        break;

                    case DOWNLOAD_FILE:
                        // Download replies carry a percent, which is halved so the download fills
                        // the first half of the bar, e.g. 60 gives 30. Integer division means only
                        // 100 or 101 yields exactly 50, which starts the next step.
                        progress = response_value / 2;
                        if (progress == 50.0) {
                            handleCloudDownload();
                        }
                        break;

                    case DOWNLOAD_JPG:
                        // Each reply is one finished slide, and the conversion completes when the
                        // count reaches nbSlidesTotal.
                        nbDownload++;

                        if (nbDownload == nbSlidesTotal) {
                            state = ConversionState.COMPLETE;
                        } else if (media.isLocalPdf() || media.isCloudPdf()) {
                            convertNextSlideLocal();
                        } else {
                            downloadNextSlide();
                        }
                        break;

                    case CANCELLING:
                        // After cancelConversion the case falls through to default, and updateUI
                        // below then reports CANCELLED.
                        cancelConversion();

                    default:
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + state);

                // Tries to log the server's error field from the same response, and sets the state
                // to ERROR whether or not that field can be read.
                try {
                    JSONObject jsonReceived =
                            (JSONObject) new JSONTokener(response).nextValue();
                    Log.e(TAG, "Server response: " +
                            jsonReceived.getString("error"));
                } catch (JSONException e1) {
                    Log.e(TAG, "Can't read error cause");
                }
                state = ConversionState.ERROR;
            } catch (ClassCastException e) {
                Log.e(TAG, "ClassCastException " + state);
                state = ConversionState.ERROR;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException " + state);
                state = ConversionState.ERROR;
            }
        } else {
            state = ConversionState.ERROR;

            // On failure the service may put a readable message under the result key, and that
            // message is shown as a toast.
            if (resultData != null) {
                String errorMsg =
                        resultData.getString("com.ixterel.airtameapp.response_result");

                if (errorMsg != null) {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Runs for every reply, success or failure, so progress, the stored status and the
        // broadcast always follow the latest state.
        updateUI();

        // The cached zip is removed only after a completed conversion, so a failed run can reuse
        // it.
        if (state == ConversionState.COMPLETE && zipFile != null) {
            deleteZipFile();
        }
    }

    /**
     * Ids match declaration order, and computeProgressStep relies on PREPARE through COMPLETE
     * staying in this order, since their ordinal gap sets the step count.
     */
    public enum ConversionState {
        ZIP(0),
        SHARE_LINK(1),
        PREPARE(2),
        TRANSFER(3),
        WAIT(4),
        CONVERTING(5),
        DOWNLOAD_JPG(6),
        COMPLETE(7),
        ERROR(8),
        CANCELLING(9),
        CANCELLED(10),
        UNDEFINED(11),
        DOWNLOAD_FILE(12);

        int id;

        ConversionState(int value) {
            id = value;
        }

        /**
         * Linear lookup by id; an unknown id returns null.
         */
        public static ConversionState getState(int id) {
            for (ConversionState state: values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return null;
        }

        public int getInt() {
            return id;
        }
    }

    /**
     * A snapshot of one conversion, passed to the media manager by updateStatus.
     */
    public static class ConversionStatus {
        public ConversionState state;
        public int nbSlidesDownloaded;
        public int nbSlidesTotal;
        public String uploadUrl;
        public int progress;

        /**
         * The value -1 and UNDEFINED mark a status that no conversion has filled in yet.
         */
        public ConversionStatus() {
            state = ConversionState.UNDEFINED;
            nbSlidesDownloaded = -1;
            nbSlidesTotal = -1;
            uploadUrl = null;
            progress = -1;
        }

        public ConversionStatus(ConversionState status,
                                int downloaded,
                                int total,
                                String url,
                                int percent) {
            state = status;
            nbSlidesDownloaded = downloaded;
            nbSlidesTotal = total;
            uploadUrl = url;
            progress = percent;
        }
    }
}
