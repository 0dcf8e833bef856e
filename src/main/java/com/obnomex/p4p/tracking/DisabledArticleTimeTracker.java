/*
 * No-op tracker: both overrides are empty, so no article or time is ever stored or recorded.
 */
package com.obnomex.p4p.tracking;

public class DisabledArticleTimeTracker extends ArticleTimeTracker {
    @Override
    public void setCurrentArticle(int articleId) {
        //not implemented
    }
    @Override
    public void recordArticleTime() {
        //not implemented
    }



}
