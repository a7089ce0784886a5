/*
 * Sets the toolbar title from the file path in the intent, or a fixed title when there is none.
 * When a path is given, it opens the file read-only and appends one full-width ImageView per page
 * to pdfPages. All rendering runs synchronously in onCreate. Each page is opened, drawn and closed
 * before the next, since PdfRenderer keeps at most one page open at a time.
 */
package com.dalmenex.hereapp.viewers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.csConst;

import java.io.File;

/**
 * Shows the PDF whose path arrives in the "PREVNMF" extra, its pages one under another, drawn by
 * Android's PdfRenderer.
 */
public class PdfViewersActivity extends Activity {

    TextView mTitle;
    LinearLayout pdfPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewers);

        // Null when the intent carries no path; then the title falls back to title_pdf_preview and
        // no page is drawn.
        String nomefile = getIntent().getStringExtra(csConst.PREVIEW_NOME_FILE);

        mTitle = (TextView) findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        mTitle.setTypeface(CSUtil.getTypefaceFiraSansMedium(getApplicationContext()), Typeface.NORMAL);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setText(nomefile == null ? getString(R.string.title_pdf_preview) : CSUtil.getFileName(nomefile));

        pdfPages = (LinearLayout) findViewById(R.id.pdfPages);
        if (nomefile != null) {
            mostraPagine(new File(nomefile));
        }
    }

    /**
     * Each page becomes a white bitmap twice the page's point size, in its own ImageView.
     */
    private void mostraPagine(File pFile) {
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(pfd);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Doubling both sides quadruples the pixels: a 612×792 page becomes a 1224×1584
                // ARGB_8888 bitmap, about 7.8 MB at 4 bytes a pixel.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                // The renderer draws over the bitmap's current pixels, so it is filled white first
                // to keep empty page areas from staying transparent.
                bitmap.eraseColor(Color.WHITE);
                // With no clip and no transform the page is scaled to fill the whole bitmap, which
                // is what turns the doubled size into doubled resolution.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView image = new ImageView(this);
                // Keeps the bitmap's aspect ratio, so the WRAP_CONTENT height follows the width
                // that MATCH_PARENT gives.
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pdfPages.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            renderer.close();
            pfd.close();
        } catch (Exception e) {
            // A file that is not a readable PDF shows no pages; the title stays.
            Log.i(csConst.DEBUG_TAG, "PDF non leggibile: " + e);
        }
    }
}
