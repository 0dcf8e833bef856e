/*
 * Dialog that lists the nodes of a date-ordered tree as tappable month rows and reports the chosen
 * row to a listener. onCreateView keeps the row container, onResume rebuilds the rows and
 * highlights the one matching selectedYear and selectedMonth, and onClick passes the node's items,
 * label, year and month on before dismissing. The tree, listener and selection are not assigned
 * here and must be set before the dialog resumes or a row is tapped.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.listeners.ZeitraumListener;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public class ZeitraumFragment<T extends DateOrdered> extends LuneburgerDialogFragment implements View.OnClickListener {

    /**
     * Integer.MAX_VALUE marks that nothing is selected, so no row is highlighted until real values
     * are assigned.
     */
    protected int selectedYear = Integer.MAX_VALUE;
    protected int selectedMonth = Integer.MAX_VALUE;

    protected DateOrderTree<T> dateOrderTree;
    protected ViewGroup container;
    protected ZeitraumListener listener;

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run more than once on the same view, so old rows are cleared first or each
        // resume would append a duplicate list.
        container.removeAllViews();

        if (dateOrderTree != null) {
            List<DateOrderTree<T>.DateOrderTreeNode> nodes = dateOrderTree.getNodes();
            for (int i = 0; i < nodes.size(); i++) {
                DateOrderTree<T>.DateOrderTreeNode node = nodes.get(i);
                TextView monthItem = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.zeitraum_item, container, false);
                monthItem.setText(node.formatLabel(getString(R.string.zeitraumAllOption), false));
                // The node is stored as the tag so onClick can recover which period the row stands
                // for.
                monthItem.setTag(node);
                monthItem.setOnClickListener(this);
                // Mark selected
                if (node.getYear() == selectedYear && node.getMonth() == selectedMonth)
                    monthItem.setActivated(true);
                container.addView(monthItem);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zeitraum_fragment, container, false);
        this.container = (ViewGroup) view.findViewById(R.id.zeitraumContainer);
        return view;
    }


    @Override
    public void onClick(View view) {
        // Views without a node tag are ignored and do not dismiss the dialog.
        DateOrderTree.DateOrderTreeNode node = (DateOrderTree.DateOrderTreeNode) view.getTag();
        if (node != null) {
            listener.onPeriodSelected(node.getItems(), node.formatLabel(getString(R.string.zeitraumAllOption), false), node.getYear(), node.getMonth());
            dismiss();
        }
    }

}
