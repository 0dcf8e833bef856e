package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Writes the content at the message URL into index.html in the message directory.
 */
class InappMsgContentDownloadTask extends Thread {
    InappMessage        message;
    
    public InappMsgContentDownloadTask(InappMessage message){
        this.message = message;
    }
    
    @Override
    public void run() {
        InputStream is = null;
        FileOutputStream fos = null;
        
        try {
            
            File dr = message.getDirectory();
            if (!dr.isDirectory()) dr.mkdirs();
            
            File htmlFile = new File(dr, "index.html");
            
            OkHttpClient client = HttpHelper.createDefaultClient();
            Request.Builder req = new Request.Builder();
            req.url(message.getMessageText());
            Response resp = client.newCall(req.build()).execute();
            
            // Only a 200 reply creates index.html, so a failed request leaves no file and the
            // next getIndexUrl downloads again.
            if (resp.code() == 200) {
                fos = new FileOutputStream(htmlFile);
                is = resp.body().byteStream();

                byte[] block = new byte[1024 * 10];
                int i = -1;
                
                try {
                    while (-1 != (i = is.read(block, 0, block.length)))
                        fos.write(block, 0, i);
                } catch (Exception e) {
                }
            }

        } catch (Throwable _t) {
        }
        
        // is and fos are still null when the code was not 200, and that error is ignored.
        try {is.close();} catch (Throwable _t) {}
        try {fos.close();} catch (Throwable _t) {}
    }
}
