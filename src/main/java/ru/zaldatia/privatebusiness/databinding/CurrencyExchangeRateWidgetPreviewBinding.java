/*
 * Binds the preview form of the currency exchange rate widget: a root LinearLayout, two TextViews
 * and a nested LinearLayout container. Unlike the fulfilled-state binding, the root here is
 * exposed as currencyExchangeRateLayout, and operationsWidgetFulfilledState is a descendant found
 * by id. bind checks the timestamp, the title and the nested container in that order and throws
 * naming the first one absent; inflate only builds the tree and defers to bind.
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

public final class CurrencyExchangeRateWidgetPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout currencyExchangeRateLayout;

  @NonNull
  public final TextView currencyExchangeTimestamp;

  @NonNull
  public final TextView currencyExchangeTitle;

  @NonNull
  public final LinearLayout operationsWidgetFulfilledState;

  private CurrencyExchangeRateWidgetPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout currencyExchangeRateLayout,
      @NonNull TextView currencyExchangeTimestamp, @NonNull TextView currencyExchangeTitle,
      @NonNull LinearLayout operationsWidgetFulfilledState) {
    this.rootView = rootView;
    this.currencyExchangeRateLayout = currencyExchangeRateLayout;
    this.currencyExchangeTimestamp = currencyExchangeTimestamp;
    this.currencyExchangeTitle = currencyExchangeTitle;
    this.operationsWidgetFulfilledState = operationsWidgetFulfilledState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurrencyExchangeRateWidgetPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrencyExchangeRateWidgetPreviewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params without attaching it; attaching is left to
    // addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.currency_exchange_rate_widget_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurrencyExchangeRateWidgetPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so after a break id names the missing view; with timestamp
    // and title found but the container absent, the message ends in
    // id/operations_widget_fulfilled_state.
    missingId: {
      // The root cast comes before any lookup and cannot break out of the block: a root that is
      // not a LinearLayout throws ClassCastException before any id is checked.
      LinearLayout currencyExchangeRateLayout = (LinearLayout) rootView;

      id = R.id.currency_exchange_timestamp;
      TextView currencyExchangeTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (currencyExchangeTimestamp == null) {
        break missingId;
      }

      id = R.id.currency_exchange_title;
      TextView currencyExchangeTitle = ViewBindings.findChildViewById(rootView, id);
      if (currencyExchangeTitle == null) {
        break missingId;
      }

      id = R.id.operations_widget_fulfilled_state;
      // The lookup result is cast to the declared LinearLayout type, so a view with this id of
      // another type throws ClassCastException instead of reaching the missing-id branch.
      LinearLayout operationsWidgetFulfilledState = ViewBindings.findChildViewById(rootView, id);
      if (operationsWidgetFulfilledState == null) {
        break missingId;
      }

      return new CurrencyExchangeRateWidgetPreviewBinding((LinearLayout) rootView,
          currencyExchangeRateLayout, currencyExchangeTimestamp, currencyExchangeTitle,
          operationsWidgetFulfilledState);
    }
    // Only the first absent view is reported, since the block is left as soon as one lookup
    // returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
