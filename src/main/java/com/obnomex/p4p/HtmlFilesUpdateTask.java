/*
 * Refreshes the text assets listed in MainJSON on a background thread. After waiting up to ten
 * seconds for a network, it fetches each file that the text asset store reports as expired for its
 * name and modified date, then stores the body with that date. It returns early when there is no
 * network or no app config yet.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.util.HttpHelper;

public class HtmlFilesUpdateTask extends Thread
{
    @Override
    public void run()
    {
        boolean debugFlag = ClientConfig.featureEnabled;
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
            return;
        }

        if (App.getInstance().getAppState() == null || App.getInstance().getAppState().getMainJson() == null)
        {
            return;
        }

        MainJSON mainJson = App.getInstance().getAppState().getMainJson();
        for (MainJSON.FileHTML one : mainJson.getFilesHtml())
        {
            try
            {
                if (App.getInstance().getTextAssets().isExpired(one.name, one.modifiedDate))
                {
                    HttpHelper.Response<String> resp = HttpHelper.fetchFixCharset(one.url);
                    // A failed response leaves the stored text unchanged; per-file exceptions are
                    // swallowed so the loop goes on.
                    if (resp.isSuccess())
                        App.getInstance().getTextAssets().storeText(one.name, resp.getBody(), one.modifiedDate);
                }

            }
            catch (Throwable th)
            {
            }
        }
    }
}
