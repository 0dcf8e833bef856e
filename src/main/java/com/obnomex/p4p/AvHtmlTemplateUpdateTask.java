/*
 * Refreshes downloaded HTML template bundles on a background thread. It waits briefly for a
 * network, updates the main template directory named by MainJSON, then updates one directory per
 * PdfGroup that carries a template zip. Each directory's lastModified time serves as its stored
 * version: a download happens only when that time is older than the server's modified time, and a
 * successful unzip stamps the server time on the directory so later runs skip it. A failed
 * download while the network is still up deletes the directory, so the next run downloads it
 * again.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdateTask extends Thread
{
    /**
     * Groups to check. The list constructor keeps the caller's list itself, and the list must be
     * non-null when run iterates it.
     */
    List<PdfGroup> groups;

    /**
     * Snapshot of one group's zip URL, server timestamp and target directory, taken when run
     * queues the group.
     */
    class AvTemplateUpdate
    {
        String downloadUrl;
        String groupName;
        Date updatedAt;
        File localFile;

        public AvTemplateUpdate(PdfGroup group)
        {
            groupName = group.getName();
            updatedAt = group.getAvTemplateZipModified();
            downloadUrl = group.getAvTemplateZipUrl();
            localFile = PdfReader.getCompanyTemplateDir(group.getId());
        }
    }


    /**
     * Filled by run with the groups that pass the null checks; all groups are queued before any
     * download starts.
     */
    List<AvTemplateUpdate> pendingUpdates = new ArrayList<>();

    @Override
    public void run()
    {
        boolean debugFlag = ClientConfig.featureEnabled;
        // Up to 10 one-second waits, so with no network the task gives up after about 10 seconds.
        // An interrupted sleep still counts as one try.
        int retries = 10;
        while (retries > 0 && !Settings.isNetworkAvailable())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (Throwable th)
            {

            }
            retries--;
        }
        if (!Settings.isNetworkAvailable())
        {
            Log.e(logTag, "Cannot update AvHtmlTemplates - no network..");
            return;
        }

        // Main AvHtmlTemplate
        try
        {
            if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getMainJson() != null)
            {
                MainJSON mainJson = App.getInstance().getAppState().getMainJson();
                String mainUrl = mainJson.getAvTemplateZipAndroidUrl();
                if (mainUrl != null)
                {
                    File templateDir = PdfReader.getTemplateDir();
                    // File.lastModified returns 0 for a missing directory, so a first run
                    // downloads whenever the server time is positive.
                    if (templateDir.lastModified() < mainJson.getAvTemplateZipModifiedTime())
                    {
                        boolean downloaded = FilesUtil.downloadAndUnzip(mainUrl, templateDir, true);
                        if (downloaded)
                        {
                            // Stamping the server time makes the check above false on later runs
                            // until the server publishes a newer zip.
                            templateDir.setLastModified(mainJson.getAvTemplateZipModifiedTime());

                        }
                        else
                        {
                            // If the network dropped in the meantime, the existing templates are
                            // kept rather than deleted.
                            if (Settings.isNetworkAvailable())
                            {
                                FilesUtil.deleteDirectory(templateDir);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
            Log.e(logTag, "Error processing Main AvHtmlTemplate", th);
        }


        // Now : Different AvHtmlTemplates for different PdfGroups
        for (PdfGroup group : groups)
        {
            // Both values are required because run calls updatedAt.getTime(), which would throw on
            // a null date.
            if (group.getAvTemplateZipUrl() != null && group.getAvTemplateZipModified() != null)
            {
                AvTemplateUpdate update = new AvTemplateUpdate(group);
                pendingUpdates.add(update);
            }
        }
        for (AvTemplateUpdate update : pendingUpdates)
        {
            // Each group gets its own try, so one failing download does not stop the remaining
            // groups.
            try
            {
                long localModificationDate = update.localFile.lastModified();
                boolean download = localModificationDate < update.updatedAt.getTime();
                if (download)
                {
                    boolean downloaded = FilesUtil.downloadAndUnzip(update.downloadUrl, update.localFile, true);
                    if (downloaded)
                    {
                        update.localFile.setLastModified(update.updatedAt.getTime());
                        Log.i(logTag, "Downloaded AvHtmlTemplate for " + update.groupName);
                    }
                    else
                    {
                        Log.e(logTag, "Error downloading AvHtmlTemplate for " + update.groupName);
                        if (Settings.isNetworkAvailable())
                        {
                            FilesUtil.deleteDirectory(update.localFile);
                        }

                    }
                }
            }
            catch (Throwable th)
            {
                Log.e(logTag, "Error processing AvHtmlTemplate for " + update.groupName, th);
            }
        }
    }

    public AvHtmlTemplateUpdateTask(PdfGroup group)
    {
        groups = new ArrayList<>(1);
        groups.add(group);
    }

    public AvHtmlTemplateUpdateTask(List<PdfGroup> groups)
    {
        this.groups = groups;
    }

    public static final String logTag = AvHtmlTemplateUpdateTask.class.getSimpleName();
}
