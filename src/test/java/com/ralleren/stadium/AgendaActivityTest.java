/*
 * Checks that AgendaActivity shows the bundled PDF with all its pages and tracks the page in view.
 */
package com.ralleren.stadium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    /** Lets the viewer's background loading and the main looper run until it reports pages. */
    static void waitUntilLoaded(PDFView pdfView) throws InterruptedException {
        // Polls up to 200 times at 50 ms, 10 s in all, idling the main looper each round so that
        // results posted by the loading work are delivered. It returns without failing if no pages
        // appear.
        for (int i = 0; i < 200 && pdfView.getPageCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void showsTheBundledAgendaAndFollowsThePageBeingViewed() throws Exception {
        AgendaActivity activity = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        waitUntilLoaded(activity.pdfView);

        int pages;
        try (InputStream asset = activity.getAssets().open(AgendaActivity.FILE_NAME);
             PDDocument pdf = Loader.loadPDF(asset.readAllBytes())) {
            // PDFBox reads the same asset separately to give the expected page count.
            pages = pdf.getNumberOfPages();
        }
        assertEquals(pages, activity.pdfView.getPageCount());

        activity.pdfView.jumpTo(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, pageNumber holds the page passed to jumpTo.
        assertEquals(Integer.valueOf(1), activity.pageNumber);
    }
}
