/*
 * Shows the saved themes in a grid, with an add button and an edit mode for deleting several
 * themes at once. onCreateView wires the grid adapter, the button and an EditModeController
 * subclass whose performAction deletes the selected themes, then registers the fragment with
 * ThemenMonitorManager. Manager callbacks are moved to the UI thread with runOnUiThread: theme
 * updates and removals only redraw, while a finished refresh and onResume reload the list from the
 * manager through updateThemeList. A tap on an item toggles its selection in edit mode, and
 * otherwise opens the theme's articles. Each row holder registers itself with both managers so it
 * can refresh its own unread count.
 */
package com.obnomex.landeszeitung.fragments;

import strings.builder.outline.support.ClientKeyUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.ArticleManager;
import com.obnomex.landeszeitung.xmlfeatures.Theme;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManagerListener;
import com.obnomex.uilib.EditModeController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ThemenMonitorFragment extends LuneburgerFragment
        implements View.OnClickListener,
        ThemenMonitorManagerListener, AdapterView.OnItemClickListener {

    private Button button;
    private FrameLayout savedItemsFrame;
    private GridView savedThemesGrid;
    protected EditModeController editModeController;
    private ThemenMonitorListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.radar_fragment, container, false);

        button = (Button) ret.findViewById(R.id.radar_button);
        savedItemsFrame = (FrameLayout) ret.findViewById(R.id.radar_saved_items_frame_layout);
        savedThemesGrid = (GridView) ret.findViewById(R.id.radar_saved_theme_list);

        button.setOnClickListener(ThemenMonitorFragment.this);
        listAdapter = new ThemenMonitorListAdapter(getActivity());
        savedThemesGrid.setAdapter(listAdapter);
        savedThemesGrid.setOnItemClickListener(this);

        // The cancel and confirm buttons, passed to the controller individually and as the ctrl
        // array.
        View[] ctrl = new View[]{ret.findViewById(R.id.contentEditCancelBtn),
                ret.findViewById(R.id.contentEditConfirmBtn)};

        // The edit button, the title and the add button, passed to the controller as the hideCtrl
        // array.
        View[] hideCtrl =
                new View[]{ret.findViewById(R.id.contentEditBtn),
                        ret.findViewById(R.id.radarFragmentTitleTextView),
                        ret.findViewById(R.id.radar_button)};

        editModeController =
                new EditModeController(getActivity(), ret.findViewById(R.id.contentEditBtn),
                        ctrl[0], ctrl[1], ctrl, hideCtrl,
                        getString(R.string.themenMonitorDeleteConfirmMsg),
                        getString(R.string.themenMonitorDeleteTaskRunning)) {

                    @Override
                    public void performAction(HashSet<Object> selected, ProgressDialog pd) {
                        // An empty selection does nothing. Selected objects are Theme instances
                        // because onItemClick only toggles tag.theme, which makes the raw-type
                        // cast hold.
                        if (selected.size() > 0) {
                            ArrayList<Theme> toRemove = new ArrayList<Theme>();
                            for (Theme t : (HashSet<Theme>) (HashSet) selected) {
                                toRemove.add(t);
                            }

                            // After asking the manager to delete, the same themes are removed from
                            // the adapter's own list so the grid updates without waiting for a
                            // refresh. Matching uses Theme.equals through contains.
                            ThemenMonitorManager.getInstance().deleteThemes(null, toRemove);
                            Iterator<Theme> tmpIt = listAdapter.getThemes().iterator();
                            while (tmpIt.hasNext()) {
                                Theme cur = tmpIt.next();
                                if (toRemove.contains(cur)) {
                                    tmpIt.remove();
                                }
                            }
                            listAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onEditModeChanged(boolean editMode) {
                        // Redrawing makes getView call setSelectedState again, which shows or
                        // hides every select mark for the new mode.
                        listAdapter.notifyDataSetChanged();
                    }
                };

        // From here on, the fragment receives the manager callbacks handled below.
        ThemenMonitorManager.getInstance().addListener(this);

        setHasOptionsMenu(true);

        return ret;
    }

    /**
     * With themes present, the frame is shown and the list is copied into the adapter. With null
     * or no themes, the frame is hidden and the adapter emptied. Passing a null controller keeps
     * the adapter's previous one, and with zero items getView, which needs the controller, is not
     * called.
     */
    private void updateThemeList() {
        List<Theme> themes = ThemenMonitorManager.getInstance().getThemes();
        if (themes != null && themes.size() > 0) {
            savedItemsFrame.setVisibility(View.VISIBLE);
            listAdapter.setThemes(themes, editModeController);
        } else {
            savedItemsFrame.setVisibility(View.GONE);
            listAdapter.setThemes(null, null);
        }
    }

    @Override
    public void onThemeUpdated(final Theme theme) {
        try {
            // The callback may arrive off the UI thread. The catch swallows failures such as
            // getActivity() returning null once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the redraw if the fragment was removed before the posted runnable ran.
                    if (listAdapter != null && isAdded()) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Throwable t) {
        }

    }

    @Override
    public void onThemeRemoved(final Theme theme) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null && isAdded()) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Throwable t) {
        }

    }

    @Override
    public void onRefreshDone() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateThemeList();
                }
            });
        } catch (Throwable t) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == button) {
            getMainActivity().showNewThemeDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every grid view carries a ThemenMonitorItemHolder tag, because getView sets one on each
        // row it inflates.
        ThemenMonitorListAdapter.ThemenMonitorItemHolder tag =
                (ThemenMonitorListAdapter.ThemenMonitorItemHolder) view.getTag();
        if (editModeController.isInEditMode()) {
            // The value returned by toggleSelection becomes the mark's activated state. The first
            // argument is true because edit mode is on.
            tag.setSelectedState(true, editModeController.toggleSelection(tag.theme));
        } else {
            Theme theme = tag.theme;
            // A theme with no articles does nothing on tap.
            if (!theme.getArticles().isEmpty()) {
                getMainActivity().showThemenArticles(theme.getArticles(), theme.getName());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so themes added through the new-theme dialog appear on return.
        updateThemeList();
    }

    /**
     * Keeps its own copy of the theme list. getView needs editModeController to be set, which only
     * happens through setThemes with a non-null controller.
     */
    private class ThemenMonitorListAdapter extends BaseAdapter {

        private Context context;
        private List<Theme> themes;
        private EditModeController editModeController;

        @Override
        public Object getItem(int position) {
            return themes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;

            ThemenMonitorItemHolder holder = null;
            // Inflates a new row when there is no view to reuse or its tag is not a holder of this
            // type.
            if (ret == null || !(ret.getTag() instanceof ThemenMonitorItemHolder)) {
                ret = LayoutInflater.from(context)
                        .inflate(R.layout.radar_fragment_saved_theme_item, parent, false);
                holder = new ThemenMonitorItemHolder(ret);

                ret.setTag(holder);
            } else {
                holder = (ThemenMonitorItemHolder) ret.getTag();
            }

            holder.selectMark.setVisibility(View.INVISIBLE);
            holder.bind(themes.get(position));
            // Selection is looked up by theme, so a recycled row shows the correct mark for the
            // theme now bound to it.
            holder.setSelectedState(editModeController.isInEditMode(),
                    editModeController.isSelected(themes.get(position)));

            return ret;
        }

        public ThemenMonitorListAdapter(Context context) {
            super();
            this.context = context;
            this.themes = new ArrayList<Theme>();
        }

        public List<Theme> getThemes() {
            return themes;
        }

        /**
         * Replaces the contents of the existing list rather than the list object, so references
         * taken with getThemes stay valid. A null controller leaves the current one in place.
         */
        public void setThemes(Collection<Theme> c, EditModeController editModeController) {
            themes.clear();
            if (c != null && c.size() > 0) {
                themes.addAll(c);
            }
            if (editModeController != null) {
                this.editModeController = editModeController;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public long getItemId(int position) {
            // Position -1 yields id 0 instead of indexing the list.
            if (position == -1) {
                return 0;
            }
            return themes.get(position).getId();
        }

        /**
         * The constructor registers each new holder with both managers, so every inflated row
         * becomes a listener. Only onArticleReadStateChanged does any work.
         */
        private class ThemenMonitorItemHolder
                implements ThemenMonitorManagerListener, ArticleManager.ArticleManagerListener {
            private ImageView selectMark;
            private TextView titleView;
            private TextView keyWordsView;
            private TextView notificationText;


            private Theme theme;

            public ThemenMonitorItemHolder(View view) {
                this.selectMark = (ImageView) view.findViewById(R.id.radarSelectMark);
                this.titleView = (TextView) view.findViewById(R.id.radar_saved_theme_title);
                this.notificationText = (TextView) view.findViewById(R.id.radar_notification_text);
                this.keyWordsView =
                        (TextView) view.findViewById(R.id.radar_saved_theme_key_words);


                ThemenMonitorManager.getInstance().addListener(this);
                ArticleManager.getInstance().addListener(this);
            }

            @Override
            public void onArticleReadStateChanged(Article a) {
                // Reacts only to articles whose theme equals the one bound to this row, and only
                // while the activity exists and is not finishing.
                if (a != null && a.getTheme() != null && a.getTheme().equals(theme)) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The count is recomputed from the theme. For example, 3 unread
                                // shows "3", and 0 hides the badge.
                                int numUread = theme.countUnread();
                                if (numUread > 0) {
                                    notificationText.setVisibility(View.VISIBLE);
                                    notificationText.setText(numUread + "");
                                } else {
                                    notificationText.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onArticleUpdated(Article a, boolean updatePurchaseTableIfLocked) {

            }

            public void bind(Theme theme) {
                this.theme = theme;
                if (theme != null) {
                    // The title pattern receives the theme name and its number of articles.
                    titleView.setText(String.format(
                            getString(R.string.themenMonitorFragmentThemeTitlePattern),
                            this.theme.getName(), this.theme.getArticles().size()));

                    int numUnread = this.theme.countUnread();
                    if (numUnread > 0) {
                        notificationText.setVisibility(View.VISIBLE);
                        notificationText.setText(numUnread + "");
                    } else {
                        notificationText.setVisibility(View.INVISIBLE);
                    }

                    // The keyword line is built from ClientKeyUtil.newBuilder with the literal
                    // prefix, then append with the theme's keywords.
                    keyWordsView.setText(ClientKeyUtil.newBuilder("Suchwort: ").append(
                            this.theme.getKeywords()).toString());
                } else {
                    // A null theme clears the title and hides the badge. The keyword text is left
                    // as it was.
                    titleView.setText(null);
                    notificationText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onThemeUpdated(Theme updated) {
            }

            public void setSelectedState(boolean editModeOn, boolean isSelected) {
                // The mark is visible only in edit mode. Its activated state carries the
                // selection, so the drawable can reflect it.
                this.selectMark.setVisibility(editModeOn ? View.VISIBLE : View.INVISIBLE);
                this.selectMark.setActivated(isSelected);
            }

            @Override
            public void onThemeRemoved(Theme t) {
            }

            @Override
            public void onRefreshDone() {
            }
        }
    }
}
