package com.obnomex.examples;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.AppRun;
import com.obnomex.pdf.PdfPageRenderService;

import org.robolectric.Robolectric;

import java.io.File;

/** PdfPageRenderService: a page of a downloaded issue rendered to an image; a missing directory fails. */
final class PdfPageRenderExample {

    static void run(File issueDir) throws Exception {
        String[] answer = new String[1];
        // A one-element array, so the lambda can hand the answer back. The answer is the last
        // dot-separated part of the event name plus the data.
        EvReceiver receiver = (event, data) -> {
            answer[0] = event.substring(event.lastIndexOf('.') + 1) + " " + data;
            return true;
        };
        EV.register(PdfPageRenderService.PDF_PAGERENDER_RESPONSE_SUCCESS, receiver);
        EV.register(PdfPageRenderService.PDF_PAGERENDER_RESPONSE_FAILED, receiver);
        // The second directory, a sibling named "missing", is never created, so that request gets
        // the failed answer.
        for (File dir : new File[]{issueDir, new File(issueDir.getParent(), "missing")}) {
            File image = new File("target", dir.getName() + "-page1.jpg").getAbsoluteFile();
            // Removes an image left by an earlier run, so image.exists() reflects only this
            // request.
            image.delete();
            Intent request = new Intent(PdfPageRenderService.PDF_PAGERENDER_REQUEST).putExtra("dirPath", dir.getPath())
                    .putExtra("coverFile", image.getPath()).putExtra("rawPageIndex", 0).putExtra("imageWidth", 300);
            // Cleared before each request, so the wait below ends on this request's answer and not
            // the previous one.
            answer[0] = null;
            Robolectric.buildService(PdfPageRenderService.class, request).create().startCommand(0, 1);
            AppRun.settle(() -> answer[0] != null, 30000);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Reads only size and MIME type, without decoding the pixels. outMimeType stays null
            // when nothing was decoded, which prints "no image".
            size.inJustDecodeBounds = true;
            if (image.exists()) BitmapFactory.decodeFile(image.getPath(), size);
            System.out.println("PdfPageRenderService, page 1 of " + dir.getName() + ": " + answer[0]
                    + (size.outMimeType != null ? " (" + size.outWidth + "x" + size.outHeight + " " + size.outMimeType + ")" : ", no image"));
        }
    }
}
