package com.obnomex.landeszeitung.xmlfeatures;

import com.obnomex.p4p.bookmarks.Bookmark;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A Merkzettel bookmark of one article. Its file name is the one MerkzettelManager.buildFileName
 * gives: the four parts of a page bookmark and, as fifth part, the escaped article id.
 */
public class ArticleBookmark extends Bookmark {

	public String articleId;
	public Article article;

	public ArticleBookmark(File file, MerkzettelManager manager) {
		super(file, manager);
		// The reverse of buildFileName: "*ud*" back to "_", then URL-decoded.
		String[] parts = file.getName().substring(1).split("_");
		String id = parts[4].replace("*ud*", "_");
		try {
			id = URLDecoder.decode(id, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		articleId = id;
		article = new Article(articleId, getDocumentId(), getPage());
	}

	/**
	 * Five name parts, so the base class does not take the article id for an extra bookmark's page.
	 */
	@Override
	protected int getPartCount() {
		return 5;
	}
}
