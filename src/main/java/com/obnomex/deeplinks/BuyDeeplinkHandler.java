package com.obnomex.deeplinks;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.List;

public class BuyDeeplinkHandler extends P4PDeeplinkHandler implements PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener {
    public BuyDeeplinkHandler() {
        super("obnomex://engine/buy/");
    }

    protected int groupId;
    protected String productId;
    protected AboProduct aboProduct;

    protected PdfGroup group;
    protected PdfDocument document;
    protected SkuItem skuItem;

    @Override
    public boolean handle(String path) {
        try {
            String _tmp = path.substring(prefix.length());
            String[] segments = _tmp.split("/");
            int groupId = 0;
            try {
                groupId = Integer.parseInt(segments[0]);
            } catch (Throwable t) { }
            this.groupId = groupId;
            this.productId = segments[1];

            return __doHandle();

        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    protected boolean __doHandle() {
        this.group = App.getInstance().getAppState().getPdfPlaces().getGroupById(groupId);
        this.aboProduct = group.getProduct(productId);
        this.document = group.documentForProduct(this.aboProduct);
        if (this.document == null) {
            this.document = group.getLatestDocument();
        }

        PayLib.getInstance().queryItemData(this, AboProduct.toIdList(this.aboProduct), Settings.getInstance().getLocale());

        return true;
    }

    @Override
    public void onItemDataLoaded(List<SkuItem> list) {
        try {
            if (list != null && list.size() > 0) {
                this.skuItem = list.get(0);
                PurchaseTag tag = new PurchaseTag(this.aboProduct, this.document, this.skuItem);
                App.getInstance().purchaseSku(App.getInstance().getActivity(), this, this.aboProduct, this.skuItem, tag);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }


    @Override
    public void onPurchaseResult(String result, SkuItem skuItem, boolean success, Object object) {
        if (success) {
            try {
                PurchaseTag tag = (PurchaseTag) object;
                App.getInstance().applyPurchase(tag, skuItem.getLocalizedPrice(), false);
                App.getInstance().getActivity().showDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle,
                        R.string.buyProductDeeplinkPurchaseSuccessMsgText,0,null);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
