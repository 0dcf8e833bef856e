package com.obnomex.landeszeitung.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The option rows of the buy screen (job: buy screen): each option kind gets its own row layout
 * through its binding class (login and preview the blue button, privacy the grey one), and the
 * row shows the option's label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuyOptionsAdapterTest {

    @Test
    public void eachOptionKindGetsItsRowAndShowsItsLabel() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme));

        BuyOptionsAdapter adapter = new BuyOptionsAdapter(null);
        adapter.setOptions(Arrays.asList(
                new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.LOGIN_BUTTON, "Anmelden"),
                new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.PREVIEW_BUTTON, "Leseprobe", null),
                new BuyOptionsAdapter.BuyOption(BuyOptionsAdapter.BuyOption.Opt.DATA_PRIVACY_BUTTON, "Datenschutz")));

        assertEquals(3, adapter.getItemCount());
        String[] labels = {"Anmelden", "Leseprobe", "Datenschutz"};
        for (int i = 0; i < 3; i++) {
            int viewType = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, viewType);
            adapter.onBindViewHolder(holder, i);
            if (i < 2) {
                assertTrue(holder instanceof BuyOptionsAdapter.BlueButtonViewHolder);
                TextView label = holder.itemView.findViewById(R.id.button_text);
                assertEquals(labels[i], label.getText().toString());
            } else {
                // the grey row is the TextView itself
                assertTrue(holder instanceof BuyOptionsAdapter.GreyButtonViewHolder);
                assertEquals(labels[i], ((TextView) holder.itemView).getText().toString());
            }
        }
        assertEquals(BuyOptionsAdapter.BuyOption.Opt.LOGIN_BUTTON.getValue(), adapter.getItemViewType(0));
        assertEquals(BuyOptionsAdapter.BuyOption.Opt.DATA_PRIVACY_BUTTON.getValue(), adapter.getItemViewType(2));
    }
}
