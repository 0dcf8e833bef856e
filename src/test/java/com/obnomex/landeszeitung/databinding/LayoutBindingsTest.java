package com.obnomex.landeszeitung.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obnomex.landeszeitung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The hand-written binding classes throw on a missing view or cast the root to a fixed class, so
 * every screen built on them (home, buy, archive, info pages, their list rows, the top bar) rests
 * on its layout having those ids, view classes and root type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutBindingsTest {

    @Test
    public void everyBoundLayoutHasTheViewsItsBindingLooksUp() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        FrameLayout parent = new FrameLayout(inflater.getContext());

        assertNotNull(FragmentHomeBinding.inflate(inflater, parent, false).issuesRecyclerView);
        assertNotNull(FragmentBuyBinding.inflate(inflater, parent, false).purchaseOptionsRecyclerView);
        assertNotNull(FragmentArchiveBinding.inflate(inflater, parent, false).zeitraumButton);
        assertNotNull(FragmentInfoWebviewBinding.inflate(inflater, parent, false).privacySwitch);
        assertNotNull(ItemArchiveBinding.inflate(inflater, parent, false).deleteMark);
        assertNotNull(ItemHomeIssueBinding.inflate(inflater, parent, false).issuePriceMarkContainer);
        assertNotNull(ItemSupplementBinding.inflate(inflater, parent, false).supplementBuyBadge);
        assertNotNull(ItemBuyIssueBinding.inflate(inflater, parent, false).issueTitle);
        assertNotNull(ItemPurchaseBinding.inflate(inflater, parent, false).purchaseOptionPrice);
        assertNotNull(ItemBlueButtonBinding.inflate(inflater, parent, false).progressBar);
        ItemGreyButtonBinding grey = ItemGreyButtonBinding.inflate(inflater, parent, false);
        assertSame(grey.getRoot(), grey.textView);

        View topBar = inflater.inflate(R.layout.top_bar, parent, false);
        TopBarBinding bar = TopBarBinding.bind(topBar);
        // the online archive button starts hidden; MainActivity fades it in on the archive screens
        assertEquals(View.GONE, bar.topBarOnlineArchivButton.getVisibility());
    }
}
