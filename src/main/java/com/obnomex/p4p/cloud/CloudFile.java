/*
 * A remote file mirrored into the cloud manager's local directory. run downloads it from the
 * manager's base URL plus its name, marks it downloaded, calls the manager's notifyChanged and
 * posts a file-ready event, which CloudBookmarksManager handles. fromJson rebuilds a file from
 * saved state and deletes the local copy when that state says it was deleted. Every local path
 * goes through getLocalFile, which refuses names that resolve outside the directory.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudFile implements Runnable {
    protected boolean deleted;
    protected CloudManager manager;
    protected String name;
    protected Date lastModified;
    protected boolean sync, downloaded;
    protected JSONObject metadata;

    public File getLocalFile() {
        File file = new File(manager.directory, name);
        // A name such as ../x resolves above the directory and is refused with
        // IllegalArgumentException.
        if (!isInsideDirectory(manager.directory, file)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return file;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/files2 from passing as inside
            // /data/files.
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    @Override
    public synchronized void run() {
        try {
            Log.e("CloudFile.run()", "downloading: " + getLocalFile().getName());
            if (!FilesUtil.downloadFile(manager.baseUrl + name, null, null, getLocalFile(), true)) {
                throw new Exception("File not downloaded");
            }
            setDownloaded(true);
            this.manager.notifyChanged();
            EV.post("evCloudManagerFileReady", this);
        } catch (Throwable t) {
            Log.e("CloudFile.run()", "error", t);
            // Any failure, including a refused name or a download that returns false, is posted as
            // a level 5 error that carries this file.
            EV.post("evCloudManagerError", new CloudError(manager, 5, t.getClass().getName(), t.getMessage(), t, null, this));
        }
    }

    public CloudFile(final CloudManager manager, String name, Date lastModified, JSONObject metadata, boolean sync) {
        this.manager = manager;
        this.name = name;
        this.lastModified = lastModified;
        this.metadata = metadata;
        this.downloaded = false;
        this.sync = sync;
    }

    public static CloudFile fromJson(JSONObject json) {
        if (json == null) return null;
        try {

            // lastModified must have the form yyyy-MM-dd HH:mm:ss, or parsing throws and null is
            // returned.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            CloudFile f = new CloudFile(CloudManager.getInstance(),
                    json.getString("name"),
                    formatter.parse(json.getString("lastModified")),
                    json.getJSONObject("metadata"),
                    json.getBoolean("isSync"));

            f.setDownloaded(json.getBoolean("isDownloaded"));
            if (json.getBoolean("isDeleted")) f.delete2();
            return f;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public boolean delete2() {
        boolean success = true;
        // An absent local file counts as a successful delete; downloaded is cleared only when
        // deletion succeeded.
        if (getLocalFile().exists()) {
            success = getLocalFile().delete();
        }

        this.deleted = success;
        if (this.deleted) downloaded = false;
        return success;
    }

    public synchronized void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
