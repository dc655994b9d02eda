// Stand-in for the MuPDF library's MuPDFCore (not served): opens and draws PDF pages with PDFBox.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {
    private final PDDocument document;
    private final PDFRenderer renderer;

    public MuPDFCore(String path) {
        try {
            document = Loader.loadPDF(new File(path));
        } catch (IOException failure) {
            throw new IllegalStateException("cannot open document " + path, failure);
        }
        renderer = new PDFRenderer(document);
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /**
     * Page size in points as drawn, so a page turned by 90 or 270 degrees comes back turned.
     */
    public PointF getPageSize(int page) {
        PDPage pdPage = document.getPage(page);
        float width = pdPage.getCropBox().getWidth();
        float height = pdPage.getCropBox().getHeight();
        return (pdPage.getRotation() % 180 == 0) ? new PointF(width, height) : new PointF(height, width);
    }

    public Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Draws the whole page scaled to width x height on a white background into the bitmap.
     */
    public void drawSinglePage(int page, Bitmap bitmap, int width, int height) {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        try {
            renderer.renderPageToGraphics(page, graphics, width / size.x, height / size.y);
        } catch (IOException failure) {
            throw new IllegalStateException("cannot draw page " + page, failure);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void onDestroy() {
        try {
            document.close();
        } catch (IOException failure) {
            throw new IllegalStateException("cannot close document", failure);
        }
    }
}
