package com.obnomex.landeszeitung.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.landeszeitung.fragments.SearchFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchManager
{
	/**
	 * Interface to retrieve the result of an article search request.
	 * 
	 */
	public static interface SearchManagerListener
	{
	}

	/**
	 * Instance for singleton support.
	 */
	private static SearchManager instance;

	/**
	 * Default constructor is private to support singleton pattern.
	 */
	private SearchManager()
	{
	}

	/**
	 * Return the singleton instance
	 * 
	 * @return the singleton instance
	 */
	static public SearchManager getInstance()
	{
		// Returns null until init has been called.
		return instance;
	}

	static public void init()
	{
		instance = new SearchManager();
	}

	/**
	 * Thread based search of articles by a given search phrase. Place and
	 * category filters are not passed on to the search.
	 * 
	 * @param search
	 * @param listener
	 * @see SearchManagerListener
	 */
	public void searchArticles(String search, SearchManagerListener listener, String filterPlaceId, String filterCategory)
	{
		// The place and category arguments are deliberately replaced by null, so no filter
		// parameters reach the request.
		AsyncTask<Void, Void, Object> searchTask = new SearchArticlesTask(listener, search, null, null);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Async task to search articles on a given search phrase. It returns the
	 * found articles and requests the content of those not loaded yet.
	 * 
	 */
	private class SearchArticlesTask extends AsyncTask<Void, Void, Object>
	{
		/**
		 * Listener to the search result.
		 */
		private SearchManagerListener listener;

		/**
		 * The search term to look for.
		 */
		private String search;


        private String category;
        private String placeId;
		/**
		 * Construct the task passing all required information.
		 * 
		 * @param listener
		 * @param searchP
		 * @param placeId
		 * @param category
		 */
		public SearchArticlesTask(SearchManagerListener listener, String searchP , String placeId, String category)	{
			this.listener = listener;
			this.search = searchP;
            this.placeId =placeId;
            this.category = category;
		}



		/**
		 * Execute the request.
		 */
		@Override
		protected Object doInBackground(Void... params)
		{
            String url = null;


			// Without a search URL the task returns a null result rather than a failed one.
			if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getMainJson() != null)
				url = App.getInstance().getAppState().getMainJson().getParameter("GlobalSearch");

            HashMap<String, String> queryParams = null;
            try {
                // construct query
                queryParams = new HashMap<>();
                // Any exception while building the parameters, such as missing app data, clears
                // both values so no request is made.
                queryParams.put("application_id",""+App.getInstance().getAppState().getMainJson().getAppId());
                queryParams.put("phrase", search);
                // The server is asked for at most 100 hits.
                queryParams.put("limit", "100");

                // populate category
                if(category != null && category.length() >0) {
                    queryParams.put("category", category);
                }
                // populate places
                if(placeId !=null && placeId.length() >0 ) {
                    queryParams.put("pdf_place_id", placeId);
                }
            } catch (Throwable ex) {
                url = null;
                queryParams = null;
            }
			Platform.PlatformResult<List<Article>> result = null;
			if (url != null && queryParams != null)
			{
                // success is set to false only on a non-success response or an exception;
                // otherwise it keeps its default from PlatformResult.
                result = new Platform.PlatformResult<>();
				try
				{
					// Request the data from platform backend
					@SuppressWarnings("potential_leak")
                    HttpHelper.Response<String> response = HttpHelper.fetchPutWithParams(url, queryParams);
					if (response.isSuccess())
					{
						String reply = response.getBody();
						JSONArray entity = new JSONArray(reply);
						result.data = new ArrayList<Article>();
						ArrayList<Article> nonAvaialable = new ArrayList<Article>();
						for (int a = 0; a < entity.length(); a++)
						{
							JSONObject sr = entity.getJSONObject(a);
                            // Missing fields default to -1 for document id, article id and page.
                            int pdf_article_id = sr.optInt("document_id",-1);
                            String article_id = sr.optString("article_id","-1");
                            int pageIndex =  sr.optInt("page",-1);
                            Article ar = new Article(article_id,pdf_article_id,pageIndex);;
							// Hits without a resolvable document are dropped from the result.
							if (ar.getDocument() != null)
							{
                                // Articles whose content is not loaded yet are still returned but
                                // collected so their content is requested in one batch below.
                                boolean exists = ArticleManager.getInstance().loadArticleContent(ar, false);

								if (!exists)
									nonAvaialable.add(ar);

                                // List contains available and unavailalbe articles
                                result.data.add(ar);
							}
						}

						ArticleManager.getInstance().updateArticleContent(nonAvaialable,  false);

					}
					else{
                        result.success =false;
					}
				}
				catch (Exception e)
				{
					result.success = false;
					result.data = null;
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object raw)
		{
			Platform.PlatformResult<List<Article>> newResult = (Platform.PlatformResult<List<Article>>) raw;
			super.onPostExecute(newResult);
			if (listener != null)
			{

				((SearchFragment) listener).showSearchResults(search,
						newResult != null ? newResult.data : null);

			}

		}

	}
}
