/*
 * Inflates the item_purchase layout, whose root must be a ConstraintLayout, and keeps references
 * to its two required text views. It follows the same inflate, optionally attach, look up,
 * throw-on-missing flow as the other item bindings.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.landeszeitung.R;

public final class ItemPurchaseBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView purchaseOptionPrice;

  @NonNull
  public final TextView purchaseOptionText;

  private ItemPurchaseBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView purchaseOptionPrice, @NonNull TextView purchaseOptionText) {
    this.rootView = rootView;
    this.purchaseOptionPrice = purchaseOptionPrice;
    this.purchaseOptionText = purchaseOptionText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. Attaching happens in the next step, which needs a
    // non-null parent when attachToParent is true.
    View rootView = inflater.inflate(R.layout.item_purchase, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run price first, then text. If both views are missing, the error names
    // purchase_option_price, because the first failure breaks out immediately.
    missingId: {
      id = R.id.purchase_option_price;
      TextView purchaseOptionPrice = (TextView) rootView.findViewById(id);
      if (purchaseOptionPrice == null) {
        break missingId;
      }

      id = R.id.purchase_option_text;
      TextView purchaseOptionText = (TextView) rootView.findViewById(id);
      if (purchaseOptionText == null) {
        break missingId;
      }

      return new ItemPurchaseBinding((ConstraintLayout) rootView, purchaseOptionPrice,
          purchaseOptionText);
    }
    // id still holds the id of the lookup that failed, and its resource name goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
