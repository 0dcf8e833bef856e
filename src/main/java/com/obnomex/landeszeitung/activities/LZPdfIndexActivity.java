/*
 * Fills the PDF index screen's header. After binding the two title views, it shows the title of
 * the reader instance that is currently running and the issue's release date. It then loads the
 * single-page and double-page format strings into the inherited fields.
 */
package com.obnomex.landeszeitung.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;

import java.text.SimpleDateFormat;

public class LZPdfIndexActivity extends PdfIndexActivity {

    @BindView(R.id.pdfIndexTitleTextView)
    TextView mPdfIndexTitleTextView;

    @BindView(R.id.pdfIndexTitleDateTextView)
    TextView mPdfIndexTitleDateTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        // The index assumes a reader is active; getInstance() is dereferenced without a null
        // check, so opening this screen with no reader running fails here.
        PdfReaderBaseActivity pdfReaderBaseActivity = PdfReaderActivity.getInstance();
        String title = pdfReaderBaseActivity.getPdfTitle();
        mPdfIndexTitleTextView.setText(title);

        // The pattern gives the full weekday name in the default locale, then a two-digit day and
        // month and a four-digit year, joined by dots.
        SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("EEEE dd.MM.yyyy");
        String dateText = simpleDateFormatDate.format(getReleaseDate());
        mPdfIndexTitleDateTextView.setText(dateText);

        singlePageFormat = getString(R.string.pdf_indexSinglePageFormat);
        doublePageFormat = getString(R.string.pdf_indexDoublePageFormat);
    }
}
