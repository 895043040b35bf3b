/*
 * Each PdfDocument is tied by identity to the PDDocument loaded in newDocument; later calls look
 * it up there, and closeDocument removes it.
 */
package com.ralleren.stubs;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for pdfium's renderer, whose native libraries are Android builds that cannot load on
 * the JVM: a Robolectric shadow of PdfiumCore (registered in robolectric.properties) that hands
 * the reading to PDFBox. Page count, page sizes and the document info come from the real file;
 * pages are left undrawn. Only the methods the PDF viewer calls.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {

    private static final int POINTS_PER_INCH = 72;

    private static final Map<PdfDocument, PDDocument> documents =
            Collections.synchronizedMap(new IdentityHashMap<PdfDocument, PDDocument>());

    @RealObject
    private PdfiumCore realCore;

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream input = new FileInputStream(fd.getFileDescriptor());
        PdfDocument document = newDocument(input.readAllBytes(), password);
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
        return document;
    }

    @Implementation
    protected PdfDocument newDocument(byte[] data, String password) throws IOException {
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        documents.put(document, password == null ? Loader.loadPDF(data) : Loader.loadPDF(data, password));
        return document;
    }

    @Implementation
    protected int getPageCount(PdfDocument doc) {
        return documents.get(doc).getNumberOfPages();
    }

    @Implementation
    protected long openPage(PdfDocument doc, int pageIndex) {
        // Returns the page index itself where pdfium returns a native page pointer.
        return pageIndex;
    }

    /** The page's size in pixels at the core's density, as pdfium reports it. */
    @Implementation
    protected Size getPageSize(PdfDocument doc, int index) {
        PDRectangle box = documents.get(doc).getPage(index).getMediaBox();
        int dpi = ReflectionHelpers.<Integer>getField(realCore, "mCurrentDpi");
        return new Size(Math.round(box.getWidth() * dpi / POINTS_PER_INCH),
                Math.round(box.getHeight() * dpi / POINTS_PER_INCH));
    }

    /**
     * Draws nothing, unlike pdfium, so the bitmap keeps its previous pixels.
     */
    @Implementation
    protected void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX,
                                    int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
    }

    @Implementation
    protected void closeDocument(PdfDocument doc) {
        PDDocument document = documents.remove(doc);
        try {
            if (document != null)
                document.close();
            ParcelFileDescriptor fd = ReflectionHelpers.getField(doc, "parcelFileDescriptor");
            if (fd != null)
                fd.close();
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PDDocumentInformation info = documents.get(doc).getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        ReflectionHelpers.setField(meta, "title", info.getTitle());
        ReflectionHelpers.setField(meta, "author", info.getAuthor());
        ReflectionHelpers.setField(meta, "subject", info.getSubject());
        ReflectionHelpers.setField(meta, "keywords", info.getKeywords());
        ReflectionHelpers.setField(meta, "creator", info.getCreator());
        ReflectionHelpers.setField(meta, "producer", info.getProducer());
        return meta;
    }

    @Implementation
    protected List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        // Always empty here, unlike pdfium, which returns the file's bookmarks.
        return new ArrayList<>();
    }

    @Implementation
    protected List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        // Always empty here, unlike pdfium, which returns the page's links.
        return new ArrayList<>();
    }

    /** Maps a rectangle in page points (origin bottom left) onto the drawn page's pixels. */
    @Implementation
    protected RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                                    int sizeX, int sizeY, int rotate, RectF coords) {
        PDRectangle box = documents.get(doc).getPage(pageIndex).getMediaBox();
        float scaleX = sizeX / box.getWidth();
        float scaleY = sizeY / box.getHeight();
        return new RectF(startX + coords.left * scaleX, startY + (box.getHeight() - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (box.getHeight() - coords.bottom) * scaleY);
    }
}
