/*
 * Keeps the current article id and its start time, with -1 meaning none. Switching to a different
 * article first calls the subclass's recordArticleTime, which still sees the previous article's
 * values.
 */
package com.obnomex.p4p.tracking;

public abstract class ArticleTimeTracker {

    protected int currentArticleId = -1;
    protected long articleStartTime = -1;


    public void setCurrentArticle(int articleId) {
        if(currentArticleId!=-1 && currentArticleId!=articleId && articleStartTime!=-1) {
            recordArticleTime();
        }
        articleStartTime = System.currentTimeMillis();
        currentArticleId = articleId;
    }

    public abstract void recordArticleTime();
}
