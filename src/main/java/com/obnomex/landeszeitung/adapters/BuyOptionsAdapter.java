/*
 * Builds the list of buy choices shown in a LuneburgerFragment: purchase buttons for subscription
 * products, a login button, a preview button and a data privacy button. Each BuyOption carries an
 * Opt whose int value is the RecyclerView view type. onCreateViewHolder maps that value to one of
 * three layouts, and onBindViewHolder hands the option and the fragment to the holder's bind.
 * Purchase holders ask the payment library for price data asynchronously and only start a purchase
 * once a matching SKU has arrived. The preview button either opens the issue or starts its zip
 * download, and it opens the PDF when progress reaches the maximum.
 */
package com.obnomex.landeszeitung.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.databinding.ItemBlueButtonBinding;
import com.obnomex.landeszeitung.databinding.ItemGreyButtonBinding;
import com.obnomex.landeszeitung.databinding.ItemPurchaseBinding;
import com.obnomex.landeszeitung.fragments.InfoFragment;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.download.zip.ZipDownloadTask;

import java.util.List;

public class BuyOptionsAdapter extends RecyclerView.Adapter{

    private List<BuyOption> options;
    /**
     * Passed to every holder on bind; holders use it for the main activity and to check whether it
     * is ready for interaction.
     */
    private final LuneburgerFragment fragment;

    public BuyOptionsAdapter(LuneburgerFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Value 0 (purchase) gets the purchase layout and value 3 (data privacy) gets the grey
        // button; login (1) and preview (2) both fall through to the blue button.
        if(viewType == BuyOption.Opt.PURCHASE_BUTTON.getValue()){
            ItemPurchaseBinding binding = ItemPurchaseBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            return new PurchaseButtonViewHolder(binding);
        } else if (viewType == BuyOption.Opt.DATA_PRIVACY_BUTTON.getValue()){
            ItemGreyButtonBinding binding = ItemGreyButtonBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            return new GreyButtonViewHolder(binding);
        } else {
            ItemBlueButtonBinding binding = ItemBlueButtonBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            return new BlueButtonViewHolder(binding);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OptionViewHolder bHolder = (OptionViewHolder) holder;
        bHolder.bind(options.get(position), fragment);
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The Opt value of the option at this position is the view type, which is why it must
        // match the checks in onCreateViewHolder.
        return options.get(position).getType().getValue();
    }

    public void setOptions(List<BuyOption> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    /**
     * One entry in the buy list. The label constructors set the type, the label and an optional
     * document. The product constructor fixes the type to PURCHASE_BUTTON and sets the button text
     * instead of the label. Fields that a constructor does not set stay null; for example, a
     * purchase option has no label.
     */
    public static class BuyOption {

        private final Opt type;
        private PdfDocument document;
        private AboProduct product;
        private String buttonText, label;

        public BuyOption(Opt type, String label, PdfDocument document){
            this.type = type;
            this.label = label;
            this.document = document;
        }

        public BuyOption(Opt type, String label){
            this.type = type;
            this.label = label;
        }

        public BuyOption(AboProduct product, String buttonText, PdfDocument document){
            this.type = Opt.PURCHASE_BUTTON;
            this.product = product;
            this.buttonText = buttonText;
            this.document = document;
        }

        public AboProduct getProduct(){
            return product;
        }

        public String getLabel(){
            return label;
        }

        public PdfDocument getDocument(){
            return document;
        }

        public Opt getType(){
            return type;
        }

        public String getButtonText(){
            return buttonText;
        }

        /**
         * Compares the int values of the two types; option must not be null.
         */
        public static boolean matchesType(Opt optionType, BuyOption option){
            return option.type.getValue() == optionType.getValue();
        }

        public enum Opt {
            /**
             * These values are used as view types, so each must stay distinct.
             */
            PURCHASE_BUTTON(0), LOGIN_BUTTON(1), PREVIEW_BUTTON(2), DATA_PRIVACY_BUTTON(3);

            private final int value;
            Opt(int value) {
                this.value = value;
            }

            public int getValue(){
                return value;
            }
        }

    }

    /**
     * The common base lets onBindViewHolder bind any of the three holders without knowing which
     * layout it holds.
     */
    abstract static class OptionViewHolder extends RecyclerView.ViewHolder {

        public OptionViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(BuyOption option, LuneburgerFragment fragment);

    }

    /**
     * Handles both login and preview options; which action a click takes depends on the option
     * bound last.
     */
    static class BlueButtonViewHolder extends OptionViewHolder implements View.OnClickListener, ZipDownloadListener {

        /**
         * Set only when a preview click starts a download for a directory whose state is not 3.
         */
        private ZipDownload download;
        private final ItemBlueButtonBinding binding;
        private PdfDocument document;
        private LuneburgerFragment fragment;
        private BuyOption option;

        public static final int viewType;

        public BlueButtonViewHolder(ItemBlueButtonBinding binding){
            super(binding.getRoot());
            this.binding = binding;
            // The click listener is registered once per holder, not on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(BuyOption option, LuneburgerFragment fragment){
            this.option = option;
            this.document = option.getDocument();
            this.fragment = fragment;
            binding.buttonText.setText(this.option.getLabel());
        }

        @Override
        public void onStateChanged(ZipDownload task, int max) {
            binding.buttonText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(ZipDownload task, int progress, int max) {
            // stop listening once the fragment can no longer be interacted with
            if(fragment != null && !fragment.isReadyForInteraction()){
                if(download != null){
                    download.removeListener(this);
                    return;
                }
            }
            // The task is cast to ZipDownloadTask so its directory can be compared by reference;
            // progress for any other directory is ignored.
            ZipDownloadTask job = (ZipDownloadTask) task;
            if( job.getDir() == download.getDir() ) {
                // For example, a progress of 40 with a maximum of 100 hides the label and fills
                // the bar to 40 of 100. A progress of 100 with a maximum of 100 shows the label
                // and opens the document.
                if( progress < max ) {
                    binding.buttonText.setVisibility(View.INVISIBLE);
                }
                else {
                    binding.buttonText.setVisibility(View.VISIBLE);
                }
                binding.progressBar.setMax(max);
                binding.progressBar.setProgress(progress);

                if( progress == max ) {
                    // This is the same open call that onClick uses when the directory is already
                    // in state 3.
                    fragment.getMainActivity().openPdf(document, 0,true);
                }
            }
        }



        @Override
        public void onClick(View v) {
            if(BuyOption.matchesType(BuyOption.Opt.LOGIN_BUTTON, option)) {
                fragment.getMainActivity().showLoginDialog();
            } else if(BuyOption.matchesType(BuyOption.Opt.PREVIEW_BUTTON, option)){
                // A preview option without a document does nothing.
                if(document == null){
                    return;
                }
                ZipDir dir = App.getInstance().getDocumentDir(document);
                // In state 3 the document is opened immediately; any other state starts a download
                // instead.
                if(dir.getState() == 3) {
                    fragment.getMainActivity().openPdf(document, 0, true);
                } else {
                    // The label is hidden while the download runs, so the progress bar is shown in
                    // its place.
                    binding.buttonText.setVisibility(View.INVISIBLE);
                    download = dir.obtainDownload(false);
                    // Registering this holder routes the download's onStateChanged and onProgress
                    // calls back to this button.
                    download.setListener(this);
                    download.tryStart();
                }
            }
        }

        static {
            viewType = 0;
        }
    }

    /**
     * Reacts only to the data privacy option, which opens the data safety info screen.
     */
    static class GreyButtonViewHolder extends OptionViewHolder implements View.OnClickListener {

        private final ItemGreyButtonBinding binding;
        private LuneburgerFragment fragment;
        private BuyOption option;

        public static final int viewType;
        public GreyButtonViewHolder(ItemGreyButtonBinding binding){
            super(binding.getRoot());
            this.binding = binding;
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(BuyOption option, LuneburgerFragment fragment){
            this.option = option;
            this.fragment = fragment;
            binding.textView.setText(this.option.getLabel());
        }

        @Override
        public void onClick(View v) {
            if(BuyOption.matchesType(BuyOption.Opt.DATA_PRIVACY_BUTTON, option)){
                fragment.getMainActivity().showInfoFragment(InfoFragment.INFO_TYPE_DATASAFETY);
            }
        }

        static {
            viewType = 0;
        }
    }

    /**
     * Shows a subscription product with its price and starts a purchase when it is tapped.
     */
    static class PurchaseButtonViewHolder extends OptionViewHolder implements View.OnClickListener, PayLib.PayLibItemDataListener {

        private final ItemPurchaseBinding binding;
        private AboProduct product;

        private PdfDocument document;
        /**
         * Stays null until the payment library returns an item whose SKU matches the product;
         * until then, clicks do nothing.
         */
        private SkuItem selectedItem;
        public static final int viewType;

        private LuneburgerFragment fragment;

        public PurchaseButtonViewHolder(ItemPurchaseBinding binding){
            super(binding.getRoot());
            this.binding = binding;
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(BuyOption option, LuneburgerFragment fragment){
            this.product = option.getProduct();
            this.fragment = fragment;
            this.document = option.getDocument();
            this.binding.purchaseOptionText.setText(option.getButtonText());
            // The query uses the product's id list and the configured locale. Its result arrives
            // later in onItemDataLoaded on this holder.
            PayLib.getInstance().queryItemData(this, AboProduct.toIdList(product), Settings.getInstance().getLocale());
        }

        @Override
        public void onClick(View v) {
            // A purchase needs both a loaded SKU and a fragment that can receive purchase results.
            // The PurchaseTag bundles the product, the document and the SKU for that result.
            if(selectedItem != null && fragment instanceof PayLib.PayLibPurchaseListener) {
                App.getInstance().purchaseSku(this.fragment.getMainActivity(), (PayLib.PayLibPurchaseListener) this.fragment, product, selectedItem, new PurchaseTag(product, document, selectedItem));
            }
        }

        @Override
        public void onItemDataLoaded(List<SkuItem> items) {
            // Results that arrive after the fragment stopped being ready for interaction are
            // dropped.
            if(!fragment.isReadyForInteraction()){
                return;
            }
            // Every returned item is checked, so if several match the product id, the last match
            // sets both the price text (price, a space, then the description) and the selected
            // item.
            for( SkuItem item : items ) {
                if( item.getOriginalSku().equals(product.getProductId()) ) {
                    binding.purchaseOptionPrice.setText(item.getPrice() + " " + item.getDescription());
                    selectedItem = item;
                }
            }
        }

        static {
            viewType = 0;
        }
    }




}
