/*
 * Shows in-app messages in a dialog fragment, in one of two modes chosen in onCreateView. In the
 * first, a list of InappMessage objects is paged through one at a time. In the second, up to three
 * HTML strings (hello, update, eol) are each loaded into their own WebView and selected with radio
 * buttons. onCreate copies the argument bundle into fields before any view exists. onCreateView
 * wires the views for the chosen mode, and the toolbar listener and showCurrentMessage share
 * currentIndex and currentMessage to step through the list and confirm each shown message with
 * InappMsgService.
 */
package com.obnomex.uilib;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {

    /**
     * All three WebViews are found in both modes, but paged mode draws content only into
     * helloWebView and keeps the other two GONE.
     */
    protected WebView helloWebView;
    protected WebView updateWebView;
    protected WebView eolWebView;
    protected View closeButton;
    protected TextView messageText;
    protected RadioButton helloButton;
    protected RadioButton updateButton;
    protected RadioButton eolButton;
    protected View toolbarLayout;
    protected TextView toolbarCountText;
    protected ImageButton toolbarLeftButton;
    protected ImageButton toolbarRightButton;
    protected View topLayout;

    /**
     * A null string means its tab has no content: its radio button is disabled and hidden, and its
     * WebView never loads anything.
     */
    protected String updateMessageString;
    protected String helloMessageString;
    protected String eolMessageString;
    /**
     * Also compared with R.layout.in_app_message_dialog2, which gets transparent WebView
     * backgrounds and a hidden toolbar instead of white backgrounds.
     */
    protected int dialogLayoutResId;

    /**
     * Non-null and non-empty selects paged mode; otherwise the three strings are shown as tabs.
     */
    protected ArrayList<InappMessage> pendingMessages = null;
    /**
     * Only moved after isValidIndex approves the new value, so it stays within 0 to size - 1 once
     * paging starts.
     */
    protected int currentIndex;
    protected InappMessage currentMessage = null;
    /**
     * Read from the arguments and applied in onStart, since the dialog window is not ready before
     * then.
     */
    protected boolean fullScreen = false;

    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Each of the three radio listeners shows its own WebView and hides the other two. Calls with
     * isChecked false are ignored, so the unchecked button leaves visibility as it is.
     */
    protected RadioButton.OnCheckedChangeListener helloCheckedListener = new RadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                helloWebView.setVisibility(View.VISIBLE);
                updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected RadioButton.OnCheckedChangeListener updateCheckedListener = new RadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected RadioButton.OnCheckedChangeListener eolCheckedListener = new RadioButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Left steps back one message and right steps forward one; at either end the click does
     * nothing. For example, with three messages at index 2, right asks isValidIndex(3), which is
     * false, so index and view stay unchanged.
     */
    protected final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == toolbarLeftButton) {
                if (isValidIndex(currentIndex - 1)) {
                    currentIndex -= 1;
                    currentMessage = pendingMessages.get(currentIndex);
                    showCurrentMessage();
                }

            } else if (v == toolbarRightButton) {
                if (isValidIndex(currentIndex + 1)) {
                    currentIndex += 1;
                    currentMessage = pendingMessages.get(currentIndex);
                    showCurrentMessage();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View rootView = inflater.inflate(this.dialogLayoutResId, container, false);
        // the close text closes the panel as the X does (the hello subclass binds it again)
        rootView.findViewById(R.id.HelloMessageDialog_TextCloseButton).setOnClickListener(closeClickListener);


        // Mode switch. A list with at least one entry gives paged mode; a null or empty list falls
        // through to tab mode.
        if (pendingMessages != null && pendingMessages.size() > 0) {
            topLayout = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
            toolbarLayout = rootView.findViewById(R.id.InAppMsgToolbarLayout);
            closeButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);

            //set listeners
            closeButton.setOnClickListener(closeClickListener);

            helloWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
            // File access is enabled only in paged mode, where URLs from the message are loaded
            // with loadUrl.
            helloWebView.getSettings().setAllowFileAccess(true);
            helloWebView.setVisibility(View.INVISIBLE);
            helloWebView.setTag(this);
            InappBrowserActivity.attachLinkHandler(helloWebView, null, true);

            updateWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
            updateWebView.getSettings().setAllowFileAccess(true);
            InappBrowserActivity.attachLinkHandler(updateWebView, null, true);
            updateWebView.setVisibility(View.GONE);
            updateWebView.setTag(this);


            eolWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
            eolWebView.getSettings().setAllowFileAccess(true);
            InappBrowserActivity.attachLinkHandler(eolWebView, null, true);
            eolWebView.setVisibility(View.GONE);
            eolWebView.setTag(this);


            messageText = (TextView) rootView.findViewById(R.id.inAppMsgTxt);
            messageText.setVisibility(View.INVISIBLE);
            messageText.setMovementMethod(new ScrollingMovementMethod());

            // All three WebViews are drawn on a software layer, in both modes.
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The top layout is visible only in tab mode.
            topLayout.setVisibility(View.GONE);

            // The toolbar and its count text are set up only for two or more messages. This is why
            // showCurrentMessage writes toolbarCountText only when size is above 1, because
            // otherwise the field is never assigned.
            if (pendingMessages != null && pendingMessages.size() > 1) {
                toolbarLayout.setVisibility(View.VISIBLE);
                toolbarLeftButton = (ImageButton) rootView.findViewById(R.id.InAppMsgToolbarBtnLeft);
                toolbarLeftButton.setOnClickListener(toolbarClickListener);
                toolbarRightButton = (ImageButton) rootView.findViewById(R.id.InAppMsgToolbarBtnRight);
                toolbarRightButton.setOnClickListener(toolbarClickListener);
                toolbarCountText = (TextView) rootView.findViewById(R.id.InAppMsgToolbarCountTxt);

            } else {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }

            // Paging always starts from the first message, and showing it confirms it at once.
            currentIndex = 0;
            if (pendingMessages != null && pendingMessages.size() > 0) {
                currentMessage = pendingMessages.get(currentIndex);
                showCurrentMessage();
            }

            // Transparent backgrounds for the dialog2 layout and white for any other, so the
            // layout behind the WebViews shows through only in that layout.
            if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
                helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

            } else {
                helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            }

        } else {
            // Tab mode: the top layout is visible, the toolbar is hidden, and the plain text view
            // is not used.
            topLayout = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
            toolbarLayout = rootView.findViewById(R.id.InAppMsgToolbarLayout);
            topLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.INVISIBLE);
            messageText = (TextView) rootView.findViewById(R.id.inAppMsgTxt);
            messageText.setVisibility(View.GONE);
            closeButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);
            helloButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_HelloButton);
            updateButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_UpdateButton);
            eolButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_EOLButton);

            //set listeners
            helloButton.setOnCheckedChangeListener(helloCheckedListener);
            updateButton.setOnCheckedChangeListener(updateCheckedListener);
            eolButton.setOnCheckedChangeListener(eolCheckedListener);
            closeButton.setOnClickListener(closeClickListener);

            helloWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
            helloWebView.setVisibility(View.INVISIBLE);
            helloWebView.setTag(this);
            InappBrowserActivity.attachLinkHandler(helloWebView, null, true);

            updateWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
            updateWebView.setVisibility(View.INVISIBLE);
            updateWebView.setTag(this);
            InappBrowserActivity.attachLinkHandler(updateWebView, null, true);

            eolWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
            InappBrowserActivity.attachLinkHandler(eolWebView, null, true);
            eolWebView.setVisibility(View.INVISIBLE);
            eolWebView.setTag(this);

            // Create a software layer for the web view.
            helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The first tab with content is checked, in the order hello, update, eol. For example,
            // with hello null and both update and eol set, update is checked and visible, while
            // eol stays enabled but unchecked. A null string disables its button.
            if (this.helloMessageString == null)
                helloButton.setEnabled(false);
            else {
                // setChecked runs after the listeners are registered, so it also fires the
                // matching listener, which sets the same visibility.
                helloButton.setChecked(true);
                helloWebView.setVisibility(View.VISIBLE);
            }
            if (updateMessageString == null) {
                updateButton.setEnabled(false);
            } else if (helloMessageString == null) {
                updateButton.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
            if (eolMessageString == null) {
                eolButton.setEnabled(false);
            } else if (helloMessageString == null && updateMessageString == null) {
                eolButton.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }

            // Collects only the buttons that have content, in hello, update, eol order, so
            // positions 0 to 2 match the left-to-right styling below. At most three are ever
            // added.
            ArrayList<RadioButton> enabledRadios = new ArrayList<RadioButton>(5);

            if (helloMessageString == null) {
                helloButton.setVisibility(View.GONE);
            } else {
                try {
                    // The HTML is sent as base64 of its UTF-8 bytes, so loadData does not read
                    // characters such as '#' or '%' as URL syntax. The catch exists only because
                    // getBytes declares the exception, and UTF-8 is a charset every Java platform
                    // must support.
                    String displayString = Base64.encodeToString(helloMessageString.getBytes("UTF-8"), Base64.DEFAULT);
                    helloWebView.loadData(displayString, "text/html; charset=utf-8", "base64");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                enabledRadios.add(helloButton);
            }
            if (updateMessageString == null) {
                updateButton.setVisibility(View.GONE);
            } else {
                try {
                    String displayString = Base64.encodeToString(updateMessageString.getBytes("UTF-8"), Base64.DEFAULT);
                    updateWebView.loadData(displayString, "text/html; charset=utf-8", "base64");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                enabledRadios.add(updateButton);
            }
            if (eolMessageString == null) {
                eolButton.setVisibility(View.GONE);
            } else {
                try {
                    String displayString = Base64.encodeToString(eolMessageString.getBytes("UTF-8"), Base64.DEFAULT);
                    eolWebView.loadData(displayString, "text/html; charset=utf-8", "base64");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                enabledRadios.add(eolButton);
            }

            // In the dialog2 layout the toolbar is removed, and a lone tab's button is hidden but
            // keeps its space (INVISIBLE, not GONE).
            if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
                toolbarLayout.setVisibility(View.GONE);

                if (enabledRadios.size() == 1)
                    enabledRadios.get(0).setVisibility(View.INVISIBLE);

                helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            } else {
                helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

                // Other layouts style the visible buttons by count: one is hidden, two get left
                // and right backgrounds, and three get left, center and right. With zero, no case
                // matches and nothing changes.
                switch (enabledRadios.size()) {
                    case 1:
                        enabledRadios.get(0).setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        enabledRadios.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                        enabledRadios.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                        break;
                    case 3:
                        enabledRadios.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                        enabledRadios.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                        enabledRadios.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                        break;
                }
            }
        }


        return rootView;
    }

    /**
     * Displays currentMessage and then confirms it with InappMsgService. It does nothing when no
     * message is set. HTML messages go to helloWebView and all other types to the scrolling text
     * view, and each call hides whichever view is unused.
     */
    protected void showCurrentMessage() {
        if (currentMessage == null)
            return;

        // For example, currentIndex 1 of three messages shows "2 / 3".
        if (pendingMessages.size() > 1)
            toolbarCountText.setText("" + (currentIndex + 1) + " / " + pendingMessages.size());

        if (currentMessage.getType().equals("HTML")) {
            messageText.setVisibility(View.INVISIBLE);
            helloWebView.setVisibility(View.VISIBLE);

            try {
                String indexUrl = currentMessage.getIndexUrl();
                String displayString = indexUrl;

                // Without an index URL, the message text itself is passed to loadUrl as the
                // address.
                if (indexUrl == null) {
                    displayString = currentMessage.getMessageText();
                }
                helloWebView.loadUrl(displayString);
            } catch (Exception ex) {
                // Returning here skips the confirm call below, so a message whose display threw is
                // not confirmed.
                return;
            }
        } else {
            try {
                messageText.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);

                messageText.setText(currentMessage.getMessageText());
            } catch (Exception ex) {
                return;
            }
        }

        // Confirm runs on every display, including when the toolbar returns to a message already
        // seen. Any exception from the service is swallowed so the dialog stays open.
        try {
            InappMsgService.getInstance().confirm(null, currentMessage);
        } catch (Exception e) {
        }
    }

    /**
     * Sizes the window after super.onStart, which is where the dialog is shown.
     */
    @Override
    public void onStart() {

        super.onStart();

        // getDialog() is null when the fragment is used as a plain embedded fragment instead of a
        // dialog, and then there is no window to size.
        if (getDialog() == null) {
            return;
        }

        if (fullScreen) {
            // Full screen means the window fills the parent in both directions. Otherwise the
            // dialog keeps its default size.
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
    }

    /**
     * Requires an arguments bundle, because getArguments() is dereferenced directly. A missing key
     * yields 0, null or false. A missing "pendingMessages" therefore leads to tab mode, and a
     * missing "shouldDialogBeFullScreen" leaves the default size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
        this.pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
        this.updateMessageString = getArguments().getString("updateMessageString");
        this.helloMessageString = getArguments().getString("helloMessageString");
        this.eolMessageString = getArguments().getString("eolMessageString");
        this.fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    /**
     * An index is valid only if a list exists and 0 <= index < size. For example, with two
     * messages, -1 and 2 are rejected, and 0 and 1 pass.
     */
    protected boolean isValidIndex(int index) {
        if (pendingMessages == null)
            return false;

        if (index >= pendingMessages.size() || index < 0)
            return false;

        return true;
    }
}
