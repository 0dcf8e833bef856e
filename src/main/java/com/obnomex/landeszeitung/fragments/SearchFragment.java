/*
 * Runs article searches and lists the results. Tapping the search icon or the keyboard's search
 * action sends a phrase of at least two characters to SearchManager and shows the progress
 * indicator. showSearchResults then sorts the articles, keeps them in a static list and shows them
 * through an adapter whose rows mark locked articles with a buy button. onResume re-registers for
 * article, purchase and access events, reapplies the searching flag and restores the static
 * results, and those events redraw the rows. Tapping a row either starts a purchase or opens the
 * readable results in the PDF article viewer.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.SearchManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends LuneburgerFragment implements EvReceiver, AdapterView.OnItemClickListener, SearchManager.SearchManagerListener {

    protected EditText phraseEdit;
    protected View searchIconView;
    protected View progressView;
    protected ListView resultList;
    /**
     * The field is static, so the last results outlive this fragment instance and onResume can
     * show them again after the fragment is recreated.
     */
    protected static List<Article> searchResults;
    protected ArticleListViewAdapter resultAdapter;
    /**
     * The flag is kept so onResume can reapply a progress state that was set while the views were
     * absent.
     */
    protected boolean searching=false;

    public SearchFragment() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the list handed to the viewer; the capacity is the full result count, although
        // skipped articles make the final list smaller.
        ArrayList<Article> articles=new ArrayList<>(resultAdapter.articles.size());

        // The row's tag is the holder set in getView, and it carries the article last bound to
        // that row.
        ArticleListViewAdapter.ArticleItemViewHolder holder=(ArticleListViewAdapter.ArticleItemViewHolder)view.getTag();

        if (holder.article==null) return;

        // A locked article starts a purchase of its document instead of opening.
        if (isArticleLocked(holder.article)) {
            getMainActivity().purchaseDocument(holder.article.getDocument());
            return;
        }

        // locked articles and articles without content are skipped, so the selected index shifts
        int selectedIndex = position;
        // Example: with results A, B (locked), C and a tap on position 2, B is skipped before the
        // tapped position, so selectedIndex becomes 1, which is C's index in the filtered list.
        for(int i=0;i<resultAdapter.articles.size();i++){
            Article a=resultAdapter.articles.get(i);
            if (isArticleLocked(a) || a.getContent()==null) {
                if(i<position) selectedIndex--;
                continue;
            }
            // An article whose document's download directory reports state 3 and has a directory
            // gets that directory's absolute path as its base dir; any other article keeps its
            // current base dir.
            if (a.getDocument()!=null){
                ZipDir indexDir = App.getInstance().getDownloadDir(a.getDocument());
                if (indexDir.getState() == 3 && indexDir.getDir()!=null) {
                    a.setBaseDir(indexDir.getDir().getAbsolutePath());
                }
            }
            articles.add(a);
        }

        PdfAVActivity.launch(getActivity(), articles, selectedIndex, true);
    }


    @OnClick(R.id.searchIcon)
    public void onSearchIconClicked() {
        boolean searched = false;
        // Phrases shorter than two characters do nothing: no search starts, no progress is shown
        // and the keyboard stays open.
        String text = phraseEdit.getText().toString();

        if (text != null && text.length() >= 2) {
            //search for articles
            if(resultList!=null) resultList.setAdapter(null);
            setSearching(true);
            searched = true;

            //do search
            SearchManager.getInstance().searchArticles(text, this, null, null);
        }

        if (searched) {
            hideKeyboard2(phraseEdit);
        }
    }

    @Override
    public boolean onEvent(String event, Object data) {
        // A detached fragment ignores every event and returns false.
        if (!isAdded())
            return false;

        // These three events redraw the visible rows, which runs bindArticle again and so
        // re-checks each article's lock state and teaser.
        if (event.equals("EvArticlesUpdated") || event.equals("evPayLibPurchaseSuccess") || event.equals("evDocAccessUpdated")) {
            if(resultAdapter!=null) resultAdapter.notifyDataSetChanged();
        }

        // The return value is true only while the fragment is both resumed and visible.
        return isResumed() && isVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.search_fragment, container, false);

        ButterKnife.bind(this, fragmentView);

        // searchIcon is also bound by ButterKnife for its click handler, while these views are
        // looked up by id directly.
        resultList = (ListView) fragmentView.findViewById(R.id.searchResultList);
        resultList.setOnItemClickListener(this);

        searchIconView = fragmentView.findViewById(R.id.searchIcon);
        progressView = fragmentView.findViewById(R.id.searchProgress);

        //phrase
        phraseEdit = (EditText) fragmentView.findViewById(R.id.searchFragmentPhraseEdit);
        phraseEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is reported as consumed, but only IME_ACTION_SEARCH starts a
                // search.
                if (actionId== EditorInfo.IME_ACTION_SEARCH) {
                    onSearchIconClicked();
                }
                return true;
            }
        });

        return fragmentView;
    }

    /**
     * The same list is passed to ArrayAdapter and kept in articles, so the adapter's count and
     * getItem read from one list.
     */
    class ArticleListViewAdapter extends ArrayAdapter {

        List<Article> articles;

        public ArticleListViewAdapter(List items) {
            super(getActivity(), R.layout.search_list_row, items);
            articles = items;
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a holder is created only for a newly inflated view and is reused
            // through the tag afterwards.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.search_list_row, parent, false);

                ArticleItemViewHolder vh = new ArticleItemViewHolder(convertView);
                convertView.setTag(vh);
            }

            ArticleItemViewHolder vh = (ArticleItemViewHolder) convertView.getTag();
            // Binding runs on every getView call, so bindArticle must reset every view state, or a
            // recycled row would keep values from its previous article.
            vh.bindArticle(articles.get(position));

            return convertView;
        }

        /**
         * Holds one row's views and the article bound to it, and also serves as the click listener
         * for the buy button.
         */
        class ArticleItemViewHolder implements View.OnClickListener {
            TextView newspaperInfoView;
            TextView titleView;
            TextView subTitleView;
            TextView descriptionView;
            TextView buyButton;
            private ProgressBar progressBar;
            private Article article;

            public ArticleItemViewHolder(View v) {
                newspaperInfoView = (TextView) v.findViewById(R.id.searchResultNewspaperInfo);
                titleView = (TextView) v.findViewById(R.id.searchResultArticleTitle);
                subTitleView = (TextView) v.findViewById(R.id.searchResultArticleSubTitle);
                descriptionView = (TextView) v.findViewById(R.id.searchResultArticleDescription);
                buyButton = (TextView) v.findViewById(R.id.searchResultBuyButton);
                progressBar = (ProgressBar) v.findViewById(R.id.searchResultArticleProgressBar);
            }

            public void bindArticle(Article a) {
                article = a;

                if (isArticleLocked(a)) {
                    buyButton.setVisibility(View.VISIBLE);

                    // The listener is attached only for locked articles; on a recycled row a
                    // hidden (GONE) button may keep it but cannot be clicked.
                    buyButton.setOnClickListener(this);
                } else {
                    buyButton.setVisibility(View.GONE);
                }

                //newspaper info
                String newspaperInfo = "";

                PdfDocument d = a.getDocument();

                // The info line is built best-effort: an exception stops adding parts and keeps
                // what was built so far. A null document leaves the line empty, and a failing date
                // format leaves only the name, giving at most "name | dd.MM.yyyy | page".
                try {
                    newspaperInfo += d.getName();
                    newspaperInfo += " | " + new SimpleDateFormat("dd.MM.yyyy").format(d.getReleaseDate());

                    if (a.getPage() != null)
                        newspaperInfo += " | " + a.getPage();
                } catch (Throwable ignored) {
                }

                newspaperInfoView.setText(newspaperInfo);

                // Decoded twice, so text with entities that encode markup, like &lt;b&gt;, is
                // first unescaped and then rendered.
                Spanned tmpTitle = a.getTitle() == null ? null : Html.fromHtml(Html.fromHtml(a.getTitle()).toString());
                Spanned tmpSubTitle = a.getSubTitle() == null ? null : Html.fromHtml(Html.fromHtml(a.getSubTitle()).toString());

                //title

                if (tmpTitle != null && tmpTitle.length() > 0) {
                    titleView.setText(tmpTitle);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText(null);
                    titleView.setVisibility(View.GONE);
                }

                //subtitle

                if (tmpSubTitle != null && tmpSubTitle.length() > 0) {
                    subTitleView.setText(tmpSubTitle);
                    subTitleView.setVisibility(View.VISIBLE);
                } else {
                    subTitleView.setText(null);
                    subTitleView.setVisibility(View.GONE);
                }

                //description

                if(a.getTeaser()==null){
                    descriptionView.setText(null);
                    descriptionView.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);

                    String teaserText = TextUtils.decodeHtml(a.getTeaser());

                    // Runs of 2 to 100 whitespace characters collapse to one space, so "a\n\n  b"
                    // becomes "a b".
                    if(teaserText!=null) teaserText = teaserText.replaceAll("[\\s]{2,100}", " ").trim();

                    Spanned tmpDescription = Html.fromHtml(teaserText);

                    if (tmpDescription != null && tmpDescription.length() > 0) {
                        descriptionView.setText(tmpDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView.setText(null);
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                // article is the one last bound, so the purchase always targets the row's current
                // item.
                if (view == buyButton)
                    getMainActivity().purchaseDocument(article.getDocument());
            }
        }
    }

    /**
     * An article without a document counts as unlocked; otherwise it is locked when the
     * subscription model denies access to its document.
     */
    protected boolean isArticleLocked(Article a) {
        if (a.getDocument() == null)
            return false;

        return !App.getInstance().getAboModel().isAccessible(a.getDocument());
    }


    @Override

    public void onResume() {
        super.onResume();


        if (!isAdded())
            return;

        // Reapplies a searching state that was set while the views were missing or the fragment
        // was detached.
        setSearching(searching);

        //re-register for article updates
        EV.register("EvArticlesUpdated", this);
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evDocAccessUpdated", this);

        // The static results are put back into the list only when this instance has no adapter
        // yet, for example after the fragment was recreated.
        if (searchResults != null) {
            if (resultAdapter == null) {
                resultAdapter = new ArticleListViewAdapter(searchResults);
                resultList.setAdapter(resultAdapter);
            }
        }

        // no results shown: clear the phrase
        if(resultList.getAdapter()==null){
            if(phraseEdit!=null) phraseEdit.setText("");
        }
    }


    public void showSearchResults(String phrase, List<Article> articles) {

        // The flag is cleared even when the fragment is detached, so the idle state shows once
        // onResume runs.
        setSearching(false);

        if (!isAdded())
            return;

        hideKeyboard2(phraseEdit);

        articles=LuneburgerApp.getInstance2().sortArticles(articles);

        // An empty result shows a timed no-results dialog and leaves the static results and the
        // current adapter unchanged.
        if (articles.isEmpty()){
            getMainActivity().showTimedDialog(0, R.string.searchNoResults, 3000);
            return;
        }
        // The results are stored statically before they are displayed, so onResume can restore
        // them.
        searchResults=articles;

        resultAdapter = new ArticleListViewAdapter(articles);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * The flag is always stored; views change only if they exist and isAdded() holds, otherwise onResume
     * applies it later.
     */
    public void setSearching(boolean searching){
        this.searching=searching;

        if (progressView==null)
            return;

        if (isAdded()) {
            if (searching) {
                // The icon is made INVISIBLE rather than GONE, so it keeps its space and the
                // layout does not shift while the spinner shows.
                if (searchIconView != null)
                    searchIconView.setVisibility(View.INVISIBLE);

                progressView.setVisibility(View.VISIBLE);
            } else {
                if (searchIconView != null)
                    searchIconView.setVisibility(View.VISIBLE);

                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
