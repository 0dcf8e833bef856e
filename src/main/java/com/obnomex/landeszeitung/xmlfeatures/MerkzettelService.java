package com.obnomex.landeszeitung.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MerkzettelService extends Service
{

	/**
	 * Implementation of the java interface to communicate between ui and data
	 * process. It hands the requested article over to the article manager.
	 * 
	 */
	private final IMerkzettellInterface.Stub binder = new IMerkzettellInterface.Stub()
	{

		// Returns true once openArticle returns normally; any Throwable yields false.
		@Override
		public boolean bookmarkArticle(String articleId, int pdfDocumentId)
		{
			boolean result = false;
			try
			{
				Article a = new Article(articleId, pdfDocumentId);
				ArticleManager.getInstance().openArticle(a);
				result = true;
			}
			catch (Throwable e)
			{

			}
			return result;
		}

	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only an intent with action "start" makes the service sticky; a null intent or action
		// throws and falls back to not sticky.
		int result = START_NOT_STICKY;
		try
		{
			if (intent.getAction().equals("start"))
				result = START_STICKY;
		}
		catch (Throwable e)
		{
			result = START_NOT_STICKY;
		}
		return result;
	}

}
