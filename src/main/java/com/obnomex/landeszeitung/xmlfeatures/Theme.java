/*
 * Holds one monitored theme: its id, name, keywords, modification and deletion dates, and the
 * articles matched to it. Instances are built from server JSON or from a stored binary record,
 * which write produces and the DataInputStream constructor reads back. updateFrom merges a freshly
 * fetched theme with the same id into this one, rebuilding the article lists and recomputing the
 * upToDate and recentlyDeleted flags. Access to articles is decided by App's subscription model,
 * while read state, update dates and persistence go through ArticleManager.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Theme
{

	private List<Article> articles = new ArrayList<Article>();
	private List<Article> visibleArticles = new ArrayList<Article>();
	private Date lastModified;
	private Date lastDeleted;
	private String keywords;
	private int id = -1;
	private String name;
	private boolean upToDate = true, recentlyDeleted;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

	/**
	 * Keeps articles that have no document and those whose document the subscription model reports
	 * as accessible, in their original order.
	 */
	private List<Article> filterAvailable(List<Article> input)
	{
		ArrayList<Article> result = new ArrayList<Article>();
		for (int a = 0; a < input.size(); a++)
		{
			Article ar = input.get(a);
			boolean available = false;
			if (ar.getDocument() == null)
				available = true;
			else
			{

				available = App.getInstance()
						.getAboModel()
						.isAccessible(ar.getDocument());
			}
			if (available)
				result.add(input.get(a));
		}
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by id alone, which is what lets updateFrom find the matching server theme
		// with indexOf.
		if (o != null && (o instanceof Theme) && ((Theme) o).id == id)
			return true;
		return false;
	}

	/**
	 * Counts over articles, not visibleArticles, asking ArticleManager for each article's read
	 * state.
	 */
	public int countUnread()
	{
		int r = 0;
		for (Article a : articles)
			if (!ArticleManager.getInstance().isRead(a))
				r++;
		return r;
	}

	public void setArticles(List<Article> input)
	{
		List<Article> output = new ArrayList<Article>();
		// Sorts the caller's list in place, then copies it while dropping equal duplicates, so the
		// first of each group of equal articles after sorting is kept.
		Collections.sort(input);
		articles.clear();
		for (Article ar : input)
		{
			if (!articles.contains(ar))
				articles.add(ar);
		}
		visibleArticles.clear();
		for (Article ar : articles)
		{
			PdfDocument issue = ar.getDocument();
			if (issue != null
					&& App.getInstance()
							.getAboModel()
							.isAccessible(issue))
				visibleArticles.add(ar);
		}
		articles = filterAvailable(articles);
		if (articles.size() > 0)
			upToDate = false;
		// The result keeps only articles with an accessible document. For example, input [A
		// without a document, B accessible, C inaccessible] gives articles [A, B], visible [B],
		// and final [B].
		output.addAll(visibleArticles);
		for (Article ar : articles)
		{
			if (!output.contains(ar) && ar.getDocument() != null)
				output.add(ar);
		}
		articles.clear();
		articles.addAll(output);
		articles = filterAvailable(articles);
	}

	public void updateFrom(List<Theme> themes)
	{
		// When no theme with this id is in the list, nothing changes.
		int index = themes.indexOf(this);
		if (index != -1)
		{
			// Because && binds tighter than ||, recentlyDeleted becomes true when the server theme
			// is flagged, or when this theme has a positive lastDeleted that differs from the
			// server's.
			Theme updated = themes.get(index);
			// signals that the theme has been removed but not reached on update
			if (lastDeleted != null && lastDeleted.getTime() > 0
					&& dateDiffers(updated.lastDeleted, lastDeleted)
					|| updated.recentlyDeleted)
				recentlyDeleted = true;
			else
				recentlyDeleted = false;
			// setArticles clears upToDate whenever articles remain, so the date check below
			// decides the final value.
			setArticles(updated.articles);
			// dateDiffers also treats null or a non-positive lastModified as a difference, which
			// marks the theme current.
			if (dateDiffers(updated.lastModified, lastModified)
					|| dateDiffers(ArticleManager.getInstance().getThemeUpdateDate(this),
							lastModified))
			{
				upToDate = true;
			}
			else
			{
				// When the dates are equal, a forced reload still marks the theme current and
				// starts a DeleteArticlesTask for the current articles.
				if(ThemenMonitorManager.isForceReloadNeeded()) {
					// forced reload was needed
					upToDate = true;

					// reset articles in article manager
					ThemenMonitorManager.getInstance().new DeleteArticlesTask(
							this,articles,null).execute();


				} else {
					upToDate = false;
				}


			}
		}

	}

	/**
	 * Reads fields in the order write stores them; version 1 records have no deletion date, so
	 * lastDeleted stays null.
	 */
	public Theme(DataInputStream input) throws IOException
	{
		int version = input.readInt();
		id = input.readInt();
		name = input.readUTF();
		keywords = input.readUTF();
		long lmNumber = input.readLong();
		lastModified = new Date(lmNumber);
		// the deletion date is not stored in version 1
		if (version > 1)
		{
			lmNumber = input.readLong();
			lastDeleted = new Date(lmNumber);
		}
	}

	public Theme(JSONObject json) throws ParseException
	{
		// A missing id becomes -1, and a missing name or keywords become empty strings.
		id = json.optInt("id", -1);
		name = json.optString("name", "");
		keywords = json.optString("keywords", "");
		// A key that is absent or JSON null leaves the date null; a malformed date throws
		// ParseException.
		String lastmod = json.isNull("last_modified") ? null : json.optString("last_modified", null);
		if (lastmod != null)
			lastModified = dateFormat.parse(lastmod);
		// signals that a theme has been removed from server, but not been reached during update
		String lastdel = json.isNull("last_deleted") ? null : json.optString("last_deleted", null);
		if (lastdel != null)
			lastDeleted = dateFormat.parse(lastdel);

	}

	/**
	 * Returns false only when both dates are non-null, equal and two is after the epoch; two equal
	 * dates at 0 ms still count as differing.
	 */
	private boolean dateDiffers(Date one, Date two)
	{
		return one == null || two == null || !one.equals(two)
				|| two.getTime() <= 0;
	}

	public List<Article> getArticles()
	{
		return articles;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	/**
	 * Returns null when no positive update date is stored or the theme has no articles.
	 */
	public String getLastModifiedText()
	{
		Date lastUpdateDate = ArticleManager.getInstance().getThemeUpdateDate(this);
		if (lastUpdateDate != null && lastUpdateDate.getTime() > 0
				&& articles.size() > 0)
			return dateFormat.format(lastUpdateDate);
		else
			return null;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isUpToDate()
	{
		return upToDate;
	}

	public boolean isDeletedRecently()
	{
		return recentlyDeleted;
	}

	/**
	 * Unlike removeSomeArticles, this persists the remaining list through ArticleManager.
	 */
	public void removeArticles(Collection<Article> remove)
	{
		articles.removeAll(remove);
		visibleArticles.removeAll(remove);
		ArticleManager.getInstance().writeThemeArticles(this, articles, false);
	}

	/**
	 * Returns true for any non-empty list, even if none of its articles were present, and always
	 * clears recentlyDeleted.
	 */
	public boolean removeSomeArticles(List<Article> remove)
	{
		boolean r = false;
		if (remove.size() > 0)
		{
			articles.removeAll(remove);
			visibleArticles.removeAll(remove);
			r = true;
		}
		recentlyDeleted = false;
		return r;
	}

	public void write(DataOutputStream output) throws IOException
	{
		// The version is always written as 2, and a null date is stored as 0, which the
		// constructor reads back as a Date at the epoch rather than null.
		output.writeInt(2);
		output.writeInt(id);
		output.writeUTF(name);
		output.writeUTF(keywords);
		if (lastModified != null)
			output.writeLong(lastModified.getTime());
		else
			output.writeLong(0);
		if (lastDeleted != null)
			output.writeLong(lastDeleted.getTime());
		else
			output.writeLong(0);
	}

}
