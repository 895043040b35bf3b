/*
 * Shows a bundled PDF agenda in a PDFView with vertical swiping, annotation rendering and a scroll
 * handle. onCreate inflates the layout, finds the view and starts loading the asset. The view then
 * reports page changes and load completion back to this activity through its two listener
 * interfaces, which the builder registers with onPageChange(this) and onLoad(this).
 */
package com.ralleren.stadium;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

public class AgendaActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    private static final String TAG = "AgendaActivity";

    public static final String FILE_NAME = "future_sport_agenda.pdf";
    /**
     * Holds the latest page reported by onPageChanged, and is 0 until the first report arrives.
     */
    Integer pageNumber = 0;
    String pdfFileName;

    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda);

        // The view must be assigned before displayFromAsset, which calls methods on it.
        pdfView = findViewById(R.id.pdfView);
        displayFromAsset(FILE_NAME);
    }

    private void displayFromAsset(String pdfName) {
        pdfFileName = pdfName;

        // Loads FILE_NAME directly, so the pdfName argument only sets pdfFileName and does not
        // change which asset is shown.
        pdfView.fromAsset(FILE_NAME)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
    }
}
