/*
 * Wraps the currency exchange item layout, a root LinearLayout holding three TextViews, so callers
 * get typed fields instead of repeated lookups. Both inflate overloads end in bind, which finds
 * the three children in a fixed order and either builds the binding or throws naming the first
 * absent id. The fields are final, so the binding keeps the views found at bind time.
 */
package ru.zaldatia.privatebusiness.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zaldatia.privatebusiness.R;

public final class CurrencyExchangePresentationItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buyPrice;

  @NonNull
  public final TextView currencyName;

  @NonNull
  public final TextView sellPrice;

  private CurrencyExchangePresentationItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buyPrice, @NonNull TextView currencyName, @NonNull TextView sellPrice) {
    this.rootView = rootView;
    this.buyPrice = buyPrice;
    this.currencyName = currencyName;
    this.sellPrice = sellPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurrencyExchangePresentationItemLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root gets no layout params from any container;
    // callers that add it somewhere later must supply those themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrencyExchangePresentationItemLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root can take layout params from it; attaching happens
    // separately below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.currency_exchange_presentation_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurrencyExchangePresentationItemLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id looked up last, so a break leaves it on the missing view; with
    // buy_price found and currency_name absent, the message ends in the name of currency_name, of
    // the form package:id/currency_name.
    missingId: {
      id = R.id.buy_price;
      TextView buyPrice = ViewBindings.findChildViewById(rootView, id);
      if (buyPrice == null) {
        break missingId;
      }

      id = R.id.currency_name;
      TextView currencyName = ViewBindings.findChildViewById(rootView, id);
      if (currencyName == null) {
        break missingId;
      }

      id = R.id.sell_price;
      TextView sellPrice = ViewBindings.findChildViewById(rootView, id);
      if (sellPrice == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
      return new CurrencyExchangePresentationItemLayoutBinding((LinearLayout) rootView, buyPrice,
          currencyName, sellPrice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
