/*
 * Lists the articles of one theme, opens a reader on a tapped article, and offers a buy button for
 * any row whose article is locked when drawn. onCreateView reads the articles and theme name from
 * the fragment arguments, keeps only articles unlocked at that moment, sorts them and hands them
 * to the inner adapter. The articles field is shared by the adapter, getView and onItemClick,
 * which all index into it by list position. onResume registers for the update and purchase events
 * that onEvent handles; both methods redraw rows with notifyDataSetChanged. isLocked decides
 * locking from the article's product id and the purchase manager.
 */
package com.obnomex.landeszeitung.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.ArticleManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ThemenArticlesFragment extends LuneburgerFragment implements AdapterView.OnItemClickListener, EvReceiver {

    ListView listView;
    /**
     * After onCreateView this holds only the articles that were unlocked when the view was built,
     * sorted. The adapter positions are indexes into it.
     */
    List<Article> articles;
    ArticleListViewAdapter adapter;
    String themeName;
    @BindView(R.id.themenArticlesFragmentTitleTextView)
    TextView mThemenArticlesFragmentTitleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_themen_articles, container, false);
        // The binding must come before the title text view is used further down, or that field is
        // still null.
        ButterKnife.bind(this, ret);
        listView = (ListView) ret.findViewById(R.id.themenArticlesFragmentList);
        listView.setOnItemClickListener(this);
        // getArguments() and the list under "articles_bundle" are dereferenced without checks, so
        // a caller must supply both.
        articles = getArguments().getParcelableArrayList("articles_bundle");
        List<Article> list = new ArrayList<>();
        // Keeps the unlocked articles. For example, of 5 articles where 2 carry a product id that
        // is not purchased, 3 remain.
        for (int i = 0; i < articles.size(); i++) {
            if (!isLocked(articles.get(i))) {
                list.add(articles.get(i));
            }
        }
        articles = list;
        themeName = getArguments().getString("theme_name_bundle");
        // Uses Article's natural ordering. Sorting happens before the adapter is built, so
        // positions stay stable afterwards.
        Collections.sort(articles);
        adapter = new ArticleListViewAdapter(getActivity(), articles);
        listView.setAdapter(adapter);
        // The theme name fills the placeholder of the title string resource.
        mThemenArticlesFragmentTitleTextView.setText(getString(R.string.themenArticlesFragmentTitle, themeName));
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return ret;
    }

    @Override
    public boolean onEvent(String eventName, Object data) {
        // Events that arrive while isAdded() is false are not handled, so the adapter is not touched.
        if (!isAdded()) {
            return false;
        }
        // These are the two names registered in onResume. Either one redraws the rows so that lock
        // state and read marks are read again.
        if (eventName.equals("EvArticlesUpdated") || eventName.equals("evPayLibPurchaseSuccess")) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The result reports true only when both isResumed() and isVisible() hold. Refreshing the list does not
        // change it.
        if (isResumed() && isVisible()) return true;
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes every item, so no menu options show while this fragment has the menu.
        menu.clear();
    }

    @Override
    public boolean handleBackPress() {
        // Returning true marks the back press as consumed after the main activity navigates back.
        getMainActivity().goBack();
        return true;
    }

    /**
     * Declared with the raw ArrayAdapter type. getItem reads from the fragment's articles rather
     * than from the superclass storage.
     */
    class ArticleListViewAdapter extends ArrayAdapter {
        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the holder stored in its tag, so the view lookups happen only
            // once per inflated row.
            View ret = convertView;
            if (convertView == null) {
                ret = LayoutInflater.from(getActivity()).inflate(R.layout.themen_articles_list_row, parent, false);
                ret.setTag(new ArticleItemViewHolder(ret));
            }
            final ArticleItemViewHolder tag = (ArticleItemViewHolder) ret.getTag();
            final Article article = articles.get(position);
            tag.setArticle(article);
            // The listener reads tag.article rather than the captured article. A recycled row
            // therefore starts a purchase for whatever article it currently shows.
            if (isLocked(article)) {
                tag.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == tag.buyButton) {
                            getMainActivity().startPurchase(tag.article.getProductId());
                        }
                    }
                });
                tag.buyButton.setVisibility(View.VISIBLE);
            } else {
                tag.buyButton.setVisibility(View.GONE);
            }
            tag.categoryName.setText(article.getCategoryName());

            // without an own date the article shows the date of its issue, if that issue is known
            Date articleDate = article.getDate();
            // The pattern gives weekday, day, month name, a line break, then the year, in the
            // default locale. For example, in an English locale 3 March 2021 becomes "Wed, 3.
            // March \n2021".
            SimpleDateFormat format = new SimpleDateFormat("EE, d. MMMM \nyyyy");
            String dateText = null;
            // When the article has no date and no document matches its document id, dateText stays
            // null and the row shows no date.
            if (articleDate == null) {
                PdfDocument document = App.getInstance().getAppState().getPdfPlaces().getDocumentById(article.getDocumentId());
                if (document != null) {
                    dateText = format.format(document.getReleaseDate());
                }
            } else {
                dateText = format.format(articleDate);
            }
            tag.date.setText(dateText);

            if (!ArticleManager.getInstance().isRead(tag.getArticle())) {
                tag.unreadMark.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the mark's space, so read and unread rows line up.
                tag.unreadMark.setVisibility(View.INVISIBLE);
            }

            // The title is parsed twice. For example, "&lt;b&gt;X&lt;/b&gt;" first becomes the
            // text "<b>X</b>", and the second pass renders that as bold X.
            tag.title.setText(article.getTitle() == null ? "" : Html.fromHtml(Html.fromHtml(article.getTitle()).toString()));
            tag.subTitle.setText(article.getSubTitle() == null ? "" : Html.fromHtml(Html.fromHtml(article.getSubTitle()).toString()));
            // A null description clears the text and shows the spinner in its place.
            if (article.getDescription() == null) {
                tag.description.setText("");
                tag.progressBar.setVisibility(View.VISIBLE);
            } else {
                tag.progressBar.setVisibility(View.INVISIBLE);
                String htmlDecoded = TextUtils.decodeHtml(article.getDescription());
                if (htmlDecoded != null) {
                    // Runs of 2 to 100 whitespace characters become one space. For example, "a \n
                    // b" becomes "a b", while a run of 150 spaces becomes two spaces (100 matched,
                    // then the remaining 50).
                    htmlDecoded = htmlDecoded.replaceAll("[\\s]{2,100}", " ").trim();  //remove extra whitespaces
                }
                Spanned s = Html.fromHtml(htmlDecoded);
                tag.description.setText(s);
            }

            return ret;
        }

        /**
         * Passing the list to the superclass lets the inherited getCount report its size.
         */
        public ArticleListViewAdapter(Context context, List<Article> articles) {
            super(context, R.layout.themen_articles_list_row, articles);
        }

        /**
         * Caches the row's child views. article records what the row is bound to, for the buy
         * click and the read-state lookup.
         */
        class ArticleItemViewHolder {
            TextView categoryName;
            TextView date;
            TextView title;
            TextView subTitle;
            TextView description;
            View unreadMark;
            TextView buyButton;
            private ProgressBar progressBar;

            Article article;

            public ArticleItemViewHolder(View convertView) {
                categoryName = (TextView) convertView.findViewById(R.id.themenArticleCategoryName);
                date = (TextView) convertView.findViewById(R.id.themenArticleDate);
                title = (TextView) convertView.findViewById(R.id.themenArticleArticleTitle);
                subTitle = (TextView) convertView.findViewById(R.id.themenArticleArticleSubTitle);
                description = (TextView) convertView.findViewById(R.id.themenArticleArticleDescription);
                buyButton = (TextView) convertView.findViewById(R.id.themenArticleBuyButton);
                progressBar = (ProgressBar) convertView.findViewById(R.id.themenArticleArticleProgressBar);
                unreadMark = convertView.findViewById(R.id.themenArticleArticleUnreadMark);
            }

            public Article getArticle() {
                return article;
            }

            public void setArticle(Article article) {
                this.article = article;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the list the reader receives: only unlocked articles that have content. tmpPos is
        // the tapped position shifted down by one for each excluded article before it. With
        // articles 0 to 4, a tap on 3, and articles 1 and 4 excluded, the list is [0,2,3] and
        // tmpPos is 2. If the tapped article is itself excluded, tmpPos points at the next
        // included article.
        ArrayList<Article> list = new ArrayList<Article>(articles.size());
        int tmpPos = position;
        for (int i = 0; i < articles.size(); i++) {
            Article cur = articles.get(i);
            if (!isLocked(cur) && cur.getContent() != null) {
                list.add(cur);
            } else {
                if (i < position) tmpPos--;
            }
        }
        PdfAVActivity.launch(getMainActivity(), list, tmpPos, true);
    }

    /**
     * An article without a product id is never locked. Otherwise it is locked until the purchase
     * manager reports that product id as purchased.
     */
    protected boolean isLocked(Article article) {
        if (article.getProductId() == null) {
            return false;
        } else {
            boolean b = !App.getInstance().getPurchaseManager().isPurchased(article.getProductId());
            return b;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs on every resume, and the redraw that follows picks up purchases or
        // read states that changed while the fragment was paused.
        EV.register("EvArticlesUpdated", this);
        EV.register("evPayLibPurchaseSuccess", this);
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
