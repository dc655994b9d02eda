/*
 * Renders one page of a local PDF with MuPDF into a bitmap, scaled by resize so the width is at
 * most 1920 and the height at most 1080 when the width already fit, then saves it through
 * Utils.writeImage under a path built from the request's mode id and slide key. onHandleIntent
 * runs on the IntentService worker thread and checks the intent. useMuPdfReader then opens the
 * document and checks the page index, and muPdfConvert sizes the bitmap and draws into it. The
 * outcome goes back through the caller's ResultReceiver, while getNbPages only counts pages.
 */
package com.ixterel.airtameapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.helper.Utils;
import com.artifex.mupdf.MuPDFCore;

public class LocalPdfService extends IntentService {
    public static final String SLIDE_KEY = "slide_key";
    public static final String CURRENT = "current";

    public LocalPdfService() {
        super("IxterelPresent");
    }

    public static int getNbPages(String path) {
        return getNbPagesMuPdf(path);
    }

    private static int getNbPagesMuPdf(String path) {
        int nbPages = 0;

        // Returns 0 when MuPDFCore throws IllegalStateException on opening the file, so 0 stands
        // for both an empty and an unreadable document.
        try {
            MuPDFCore core = new MuPDFCore(path);
            nbPages = core.countPages();
            core.onDestroy();
        } catch (IllegalStateException illegalStateException) {
            Log.d("IxterelPresent", "getNbPagesMuPdf muPdf illegal state error " + path);
        }

        return nbPages;
    }

    /**
     * Use the MuPDF reader to render images.
     *
     * @param core
     *            - MuPDFCore object
     * @param page
     *            - page to render
     * @return Bitmap containing the rendered image
     */
    private Bitmap muPdfConvert(MuPDFCore core, int page) {
        Bitmap imageBitmap = null;
        PointF size = core.getPageSize(page);
        Bitmap.Config config = core.getBitmapConfig();
        ImageSize imageSize = new ImageSize(size.x, size.y);
        ImageSize realSize = resize(imageSize);

        try {
            // The int casts truncate, so 1919.6 becomes 1919; if allocation or drawing runs out of
            // memory the method returns null instead of a bitmap.
            imageBitmap = Bitmap.createBitmap((int) realSize.width, (int) realSize.height, config);
            core.drawSinglePage(page, imageBitmap, imageBitmap.getWidth(), imageBitmap.getHeight());
        } catch (OutOfMemoryError myException) {
            imageBitmap = null;
            Log.e("IxterelPresent", "muPdfConvert outOfMemory error");
        }

        return imageBitmap;
    }

    /**
     * Width is checked first: 3840 by 2160 gives factor 2 and 1920 by 1080, while 800 by 2000 fits
     * in width, so height gives factor about 1.85 and about 432 by 1080. The object passed in is
     * changed in place and returned, and sizes within both limits come back unchanged.
     */
    private ImageSize resize(ImageSize imageSize) {
        int resizeWidth = 1920;
        int resizeHeight = 1080;

        if (imageSize.width > resizeWidth) {
            float factor = imageSize.width / resizeWidth;

            imageSize.width = resizeWidth;
            imageSize.height = imageSize.height / factor;
        } else if (imageSize.height > resizeHeight) {
            float factor = imageSize.height / resizeHeight;

            imageSize.height = resizeHeight;
            imageSize.width = imageSize.width / factor;
        }

        return imageSize;
    }

    private Bitmap useMuPdfReader(int slideNb, String path) {
        Bitmap slide = null;
        int pdfNbPages;
        MuPDFCore core;

        try {
            core = new MuPDFCore(path);
            pdfNbPages = core.countPages();

            // An index at or past the page count leaves slide null, and that null is what
            // onHandleIntent hands to writeImage.
            if (slideNb < pdfNbPages) {
                slide = muPdfConvert(core, slideNb);
            }

            core.onDestroy();
        } catch (IllegalStateException illegalStateException) {
            Log.e("IxterelPresent", "useMuPdfReader illegal state error " + path);
        }

        return slide;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Uri data = intent.getData();
        final Bundle extras = intent.getExtras();

        // A data URI, used as the PDF path, and a response receiver are both required; without
        // them the method returns and the caller is never answered.
        if (extras == null || data == null || !extras.containsKey("com.ixterel.airtameapp.response_receiver")) {
            Log.e("IxterelPresent", "LocalPdfService invalid intent");
            return;
        }

        final Bundle requestParams  = extras.getParcelable("com.ixterel.airtameapp.request_params");
        final int      modeId       = requestParams.getInt("com.ixterel.airtameapp.mode_id");
        final String   slideKey     = requestParams.getString(SLIDE_KEY);
        final int      slideNb      = requestParams.getInt(CURRENT);
        final ResultReceiver rec    = extras.getParcelable("com.ixterel.airtameapp.response_receiver");
        final String path           = data.toString();
        final String imagePath      = Utils.generateSlidePath(modeId, slideKey);

        boolean saved;

        Log.d("IxterelPresent", "LocalPdfService " + data + " / slide " + slideNb);

        saved = Utils.writeImage(useMuPdfReader(slideNb, path), imagePath, true);

        // Success reports code 0 with the source PDF path, not the saved image path; failure
        // reports -1 with no bundle.
        if (saved) {
            Bundle result = new Bundle();

            result.putString("com.ixterel.airtameapp.response_result", path);
            rec.send(0, result);
        } else {
            rec.send(-1, null);
        }
    }

    class ImageSize {
        public float width;
        public float height;

        public ImageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
