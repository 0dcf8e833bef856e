/*
 * Lets the user open a PDF from the file path in the launching intent's data URI. onCreate shows
 * the path and wires up the button and two zoom check boxes. The click listener then builds a
 * PdfReader opener from those check-box states, turns on debug mode and starts it.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfReader;

import java.io.File;

public class FileOpenerActivity extends Activity {

    private CheckBox portraitZoomBox;
    private CheckBox landscapeZoomBox;
    private TextView pathView;
    private Button openButton;

    /**
     * Set in onCreate and read by the click listener.
     */
    private File pdfFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Without an intent or a data URI the activity returns before setting a layout, so no view
        // or listener is ever attached.
        if(intent == null)
            return;

        final Uri uri = intent.getData();
        if(uri == null)
            return;

        // Only the URI's path is used, so the URI is treated as a local file path.
        pdfFile = new File(uri.getPath());
        setContentView(R.layout.file_opener_main);

        pathView = (TextView) findViewById(R.id.filePathTextView);
        pathView.setText(pdfFile.getAbsolutePath());

        openButton = (Button) findViewById(R.id.openButton);
        openButton.setOnClickListener(openClickListener);

        landscapeZoomBox = (CheckBox) findViewById(R.id.pdfLandscape50ZoomCheckBox);
        portraitZoomBox = (CheckBox) findViewById(R.id.pdfPortrait50ZoomCheckBox);
    }

    /**
     * Created as a field initializer, so it already exists when onCreate attaches it to the
     * button.
     */
    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The opener settings must be made before start(), which acts on them.
            final PdfReader.Opener opener = PdfReader.createOpener(FileOpenerActivity.this, pdfFile);
            opener.setPortrait50Zoom(portraitZoomBox.isChecked());
            opener.setLandscape50Zoom(landscapeZoomBox.isChecked());
            opener.setDebugMode(true);
            opener.setDocumentPath(pdfFile.getAbsolutePath());
            opener.start();
        }
    };
}
