/*
 * Fetches a zip over HTTP into a folder and extracts it there, and adds helpers for recursive
 * deletion, buffer filling and a .json name filter. downloadAndUnzip drives the flow: downloadFile
 * saves the archive as a temporary file inside the target folder, deleteFolder optionally clears
 * everything else, and unzip extracts the archive and then deletes it. downloadFile reads through
 * readFully, whose I/O errors escape unchecked and land in downloadFile's catch, which deletes the
 * partial file.
 */
package com.obnomex.util;

import com.obnomex.events.EV;
import com.obnomex.p4p.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FilesUtil {

    /**
     * Matches names ending in .json in any letter case, e.g. data.JSON.
     */
    public final static FilenameFilter jsonFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.toLowerCase().endsWith(".json");
        }
    };

    /**
     * Returns true only when download and extraction both succeed. With removeSrc the folder is
     * cleared after the download, so a failed download leaves existing content untouched.
     */
    public static boolean downloadAndUnzip(String urlStr, File dstFolder, boolean removeSrc) {
        boolean result = false;
        try {
            if (dstFolder.isDirectory() || dstFolder.mkdirs()) {
                // The archive lands inside dstFolder under a fixed name, which is why the clearing
                // step must skip it.
                File zipFile = new File(dstFolder,"_tmpFile"); 
                if (downloadFile(urlStr, null, null, zipFile, true)) {
                    if (removeSrc) {
                        String[] skip = new String[]{zipFile.getName()};
                        try {
                            // delete everything in the folder except the downloaded archive
                            if (dstFolder.exists() && dstFolder.isDirectory()) {
                                File[] list = dstFolder.listFiles();
                                if (list!=null) {
                                    for (int i=0;i<list.length;i++) {
                                        File src = list[i];
                                        if (src.isDirectory()) {
                                            deleteFolder(src,true);
                                        } else {
                                            boolean deleteFile = true;
                                            for (int j=0;j<skip.length;j++) {
                                                if (skip[j].equals(src.getName())) {
                                                    deleteFile = false;
                                                    break;
                                                }
                                            }
                                            if (deleteFile)
                                                src.delete();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) { }
                    }
                    // Runs even if clearing threw, since that error is swallowed; true deletes the
                    // archive after a successful extraction.
                    result = unzip(zipFile, dstFolder, true);
                }
            }
        } catch (Throwable t) { }
        return result;
    }

    /**
     * Returns true whenever path was an existing directory, even if some deletions failed; unlike
     * deleteFolder it ignores delete results.
     */
    public static boolean deleteDirectory(File path) {
        try {
            if(path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                if (files!=null) {
                    for(int i=0; i<files.length; i++) {
                        if(files[i].isDirectory()) {
                            deleteDirectory(files[i]);
                        }
                        else {
                            files[i].delete();
                        }
                    }
                }
                path.delete();
                return true;
            }
        } catch(Throwable t) {
        }
        return false;
    }

    /**
     * Returns false without a request when dstFile is a directory, when it exists and
     * overwriteIfExist is false, or when its parent is missing and cannot be created. With user
     * and pass both null the client carries the ClientConfig partner id and secret via
     * createClient; otherwise a default client is used and user and pass are not applied.
     */
    public static boolean downloadFile(String url, String user, String pass, File dstFile, boolean overwriteIfExist) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (dstFile.isDirectory() || (dstFile.exists() && !overwriteIfExist) || (!dstFile.getParentFile().exists() && !dstFile.getParentFile().mkdirs())) {
                return false;
            }
            if (!dstFile.getParentFile().isDirectory()) {
                return false;
            }
            byte[] buff = new byte[100000];
            OkHttpClient client;
            if (user==null && pass==null) {
                String partnerSecret = ClientConfig.instance.partnerSecret;
                String partnerId = ClientConfig.instance.partnerId;
                client = HttpHelper.createClient(partnerId, partnerSecret);
            } else {
                client = HttpHelper.createDefaultClient();
            }
            Response response;
            try {
                Request.Builder b = new Request.Builder()
                        .url(url);
                b.header("User-Agent", ClientConfig.instance.buildUserAgent());
                Call call2 = client.newCall(b.build());
                response = call2.execute();
                int code = response.code();
                // Codes of 400 and up become an exception, so the outer catch deletes dstFile and
                // returns false.
                if (code>=400) {
                    throw new Exception("Bad HTTP response-"+code+" "+response.message());
                }
                ResponseBody body = response.body();
                in = body.byteStream();
            } catch (Throwable t) {
                throw t;
            }

            out = new FileOutputStream(dstFile);
            // The first chunk is a single read and later ones use readFully; the loop stops on the
            // first result of zero or less, such as -1 at end of stream.
            int read = in.read(buff);
            // contentLength is -1 when the length is unknown, so progress events then carry -1 as
            // total.
            long total = response.body().contentLength();
            long readTotal = 0;
            while (read>0) {
                out.write(buff,0,read);
                readTotal+=read;
                EV.post("ev_downloadFileSync_update", new Object[]{url, total, readTotal});
                try { Thread.sleep(5); } catch (Exception e) { }
                read = FilesUtil.readFully(in, buff);
            }

            return true;
        } catch (Throwable t) {
            // Deletes dstFile on any failure, including a file that existed before the call when
            // overwriting was allowed.
            try {
                dstFile.delete();
            } catch (Throwable tt) {}
        } finally {
            try { in.close(); } catch (Throwable t) {}
            try { out.close(); } catch (Throwable t) {}
        }
        return false;
    }

    /**
     * Without deleteSelf the result is false if any child failed to delete; with it the result is
     * root.delete(), which fails while children remain. A missing path or a plain file gives
     * false.
     */
    public static boolean deleteFolder(File root, boolean deleteSelf)
    {
        try {
            if (!root.exists() || !root.isDirectory())
                return false;
            File[] files = root.listFiles();
            boolean ok = true;
            if (files!=null) {
                for (int i=0;i<files.length;i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        if (!deleteFolder(file, true))
                            ok = false;
                    } else {
                        if (!file.delete())
                            ok = false;
                    }
                }
            }
            return deleteSelf ? root.delete() : ok;
        } catch(Throwable t) {
            return false;
        }
    }

    /**
     * Fills buffer from the start until it is full or a read returns zero or less, and returns the
     * bytes filled. Example: with a 100000-byte buffer, reads of 40000 and 60000 return 100000; if
     * the stream ends after 30000, then 30000 is returned. A first read of -1 or 0 is returned as
     * is, which downloadFile takes as its stop signal.
     */
    public static int readFully(InputStream inputStream, byte[] buffer) {
        try {
            int toFill = buffer.length;
            int readBytes = inputStream.read(buffer);
            if (readBytes<=0)
                return readBytes;
            int filledBytes = 0;
            while (readBytes>0 && toFill>0) {
                filledBytes+=readBytes;
                toFill-=readBytes;
                readBytes = inputStream.read(buffer,filledBytes,toFill);
            }
            return filledBytes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Overwrites existing files and returns true only when every entry was extracted; removeZip
     * then deletes the archive. On failure it returns false and keeps both the zip and the entries
     * already written.
     */
    public static boolean unzip(File zipFile, File targetDirectory, boolean removeZip) {
        ZipInputStream zis = null;
        if (!targetDirectory.isDirectory()) {
            targetDirectory.mkdirs();
        }
        try {
            int BUFFER = 8192;
            byte[] buf = new byte[BUFFER];
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER));
            ZipEntry ze;
            int count;
            while( (ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                String targetPath = targetDirectory.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Rejects entries that resolve outside targetDirectory, e.g. ../x. The added
                // separator stops /out2/a from passing as inside /out. The exception ends in the
                // catch, which returns false.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
                    throw new SecurityException("zt");
                if (ze.isDirectory()) {
                    if (!file.isDirectory())
                        file.mkdirs();
                    continue;
                } else if (!file.getParentFile().isDirectory()) {
                    file.getParentFile().mkdirs();
                }
                boolean append = false;
                FileOutputStream fout = new FileOutputStream(file, append);
                BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER);
                try {
                    while ((count = zis.read(buf, 0, BUFFER)) != -1) {
                        bufferOut.write(buf, 0, count);
                    }
                    zis.closeEntry();
                } finally {
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            // The stream is closed before the archive is deleted; the second close in finally
            // covers the failure paths.
            try { zis.close(); } catch (Throwable t) { }
            if (removeZip)
                zipFile.delete();
            return true;
        } catch (Throwable t) {
        } finally {
            try { zis.close(); } catch (Throwable t) { }
        }
        return false;
    }
}
