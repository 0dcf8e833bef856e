package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.landeszeitung.R;

import java.util.HashSet;

/**
 * Controller for implementing a general edit mode behaviour for a user interface
 * <p/>
 * <p>Will hide/display an amount of specified edit controls and select them at the same time</p>
 * <p/>
 * <p>Can execute a {@link EditModeController}.<code>performAction</code> with the currently
 * selected items and displays a <code>progressDialog</code></p>
 */
public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Performs the action with the selected items
     * <p>
     * When confirmed via the confirm dialog, the `EditModeController` exits edit mode after this method returns
     *
     * @param selection - the current selection
     * @param progressDialog - the progress dialog to be shown while any work is done
     */
    public abstract void performAction(HashSet<Object> selection, ProgressDialog progressDialog);

    /**
     * Called if edit mode is changed (e.g. entering or leaving)
     *
     * @param editMode - the current mode
     */
    public abstract void onEditModeChanged(boolean editMode);

    protected View cancelButton;
    protected View editButton;
    protected View confirmButton;
    protected View[] normalViews;
    protected View[] editViews;
    protected ProgressDialog progressDialog;
    protected HashSet<Object> selectedItems = new HashSet<Object>();
    protected boolean inEditMode = false;
    protected AlertDialog confirmDialog;

    /**
     * Constructor taking all required views which are replaced in editMode
     * @param context the activity used to create the dialogs
     * @param editButton the button which enters edit mode (may be null)
     * @param cancelButton the button which cancels edit mode
     * @param confirmButton the button which confirms the action mode
     * @param editViews a list of views displayed in edit mode
     * @param normalViews a list of views displayed in normal mode
     * @param confirmMessage if not null will call  {@link AlertDialog.Builder#setMessage(CharSequence)}.
     * @param progressMessage the message displayed while any work is done
     */
    public EditModeController(Activity context, View editButton, View cancelButton, View confirmButton, View[] editViews, View[] normalViews, CharSequence confirmMessage, CharSequence progressMessage) {
        this.editButton = editButton;
        if (editButton != null)
            editButton.setOnClickListener(this);
        this.cancelButton = cancelButton;
        cancelButton.setOnClickListener(this);
        this.confirmButton = confirmButton;
        confirmButton.setOnClickListener(this);
        this.normalViews = normalViews;
        this.editViews = editViews;
        if (confirmMessage != null)
            confirmDialog = new AlertDialog.Builder(context).
                    setMessage(confirmMessage).
                    setPositiveButton(R.string.yes, this).
                    setNegativeButton(R.string.no, this).
                    create();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(progressMessage);
    }

    public void enterEditMode() {
        for (int i = 0; i < normalViews.length; i++) {
            normalViews[i].setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < editViews.length; i++) {
            editViews[i].setVisibility(View.VISIBLE);
        }
        // The confirm button stays disabled until something is selected.
        confirmButton.setEnabled(false);
        inEditMode = true;
        onEditModeChanged(inEditMode);
    }

    public void cancelEdit() {
        onClick(cancelButton);
    }

    @Override
    public void onClick(View v) {
        if (v == editButton) {
            enterEditMode();
        } else if (v == cancelButton) {
            for (int i = 0; i < editViews.length; i++) {
                editViews[i].setVisibility(View.INVISIBLE);
            }
            for (int i = 0; i < normalViews.length; i++) {
                normalViews[i].setVisibility(View.VISIBLE);
            }
            inEditMode = false;
            onEditModeChanged(inEditMode);
            // Leaving edit mode also clears the selection, after listeners have been told.
            selectedItems.clear();
        } else if (v == confirmButton) {
            // With a confirm dialog, the action runs from the dialog's positive button. Without
            // one it runs immediately, and edit mode is not left.
            if (confirmDialog != null) {
                confirmDialog.show();
            } else {
                // The action receives a copy, so later selection changes do not affect it.
                performAction(new HashSet<Object>(selectedItems), progressDialog);
            }
        }
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Returns true if the item is now selected and false if it was deselected. Confirm is disabled
     * again only when the last item is removed.
     */
    public boolean toggleSelection(Object o) {
        boolean ret = false;
        if (selectedItems.remove(o)) {
            if (selectedItems.size() == 0) {
                confirmButton.setEnabled(false);
                confirmButton.postInvalidate();
            }
        } else {
            selectedItems.add(o);
            confirmButton.setEnabled(true);
            confirmButton.postInvalidate();
            ret = true;
        }
        return ret;
    }

    public boolean isSelected(Object o) {
        return selectedItems.contains(o);
    }

    /**
     * Returns the live set rather than a copy.
     */
    public HashSet<Object> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            performAction(new HashSet<Object>(selectedItems), progressDialog);
            // Leaves edit mode after performAction returns.
            onClick(cancelButton);
        }
    }
}
