/*
 * Checks an ExternalAbo's status on a background thread and reports to a listener. onPreExecute
 * sends the started callback, doInBackground runs checkStatus (or returns INVALID when no abo is
 * set), and onPostExecute sends the result. Both callbacks cast the listener to
 * LoginDialogFragment, so a non-null listener must be one.
 */
package com.obnomex.p4p;

import com.obnomex.landeszeitung.fragments.LoginDialogFragment;
import com.obnomex.p4p.model.ExternalAbo;

public class ExternalAboTask extends P4PAsyncTask
{


    private ExternalAbo abo;
    private ExternalAboTaskListener listener;

    @Override
    protected Object doInBackground(Object[] objects)
    {
        ExternalAbo.EXT_ABO_STATUS status = ExternalAbo.EXT_ABO_STATUS.INVALID;
        if (abo != null)
        {
            status = abo.checkStatus();
        }
        // The status enum becomes the task result, which onPostExecute casts back.
        return status;
    }

    @Override
    protected void onPostExecute(Object o)
    {
        ExternalAbo.EXT_ABO_STATUS status = (ExternalAbo.EXT_ABO_STATUS) o;
        if (listener != null)
        {
            ((LoginDialogFragment) listener).onExternalAboResult(status, abo);
        }

        super.onPostExecute(status);
    }

    public ExternalAboTask(ExternalAbo abo, ExternalAboTaskListener listener)
    {
        this.abo = abo;
        this.listener = listener;
    }

    public static interface ExternalAboTaskListener
    {
        void onExternalAboStarted(ExternalAbo abo);

        void onExternalAboResult(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo abo);
    }

    @Override
    protected void onPreExecute()
    {
        if (listener != null)
        {
            ((LoginDialogFragment) listener).onExternalAboStarted(abo);
        }
    }
}
