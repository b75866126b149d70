/*
 * Binds the currency exchange fulfilled-state layout: two TextViews found by id, plus the root
 * LinearLayout, which is exposed both through getRoot and as operationsWidgetFulfilledState.
 * inflate builds the view tree and hands it to bind, which checks the timestamp view first, then
 * the title, and throws naming the first one absent.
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

public final class CurrencyExchangeRateFulfilledStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currencyExchangeTimestamp;

  @NonNull
  public final TextView currencyExchangeTitle;

  @NonNull
  public final LinearLayout operationsWidgetFulfilledState;

  private CurrencyExchangeRateFulfilledStateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView currencyExchangeTimestamp, @NonNull TextView currencyExchangeTitle,
      @NonNull LinearLayout operationsWidgetFulfilledState) {
    this.rootView = rootView;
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
  public static CurrencyExchangeRateFulfilledStateBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrencyExchangeRateFulfilledStateBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by addView below, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.currency_exchange_rate_fulfilled_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurrencyExchangeRateFulfilledStateBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so leaving this block by break carries the id of the view that
    // was not found; later lookups are skipped.
    missingId: {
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

      // This field is the root itself, not a looked-up child, so it can never be missing and adds
      // no id to the error path; the root must be a LinearLayout or the cast throws.
      LinearLayout operationsWidgetFulfilledState = (LinearLayout) rootView;

      return new CurrencyExchangeRateFulfilledStateBinding((LinearLayout) rootView,
          currencyExchangeTimestamp, currencyExchangeTitle, operationsWidgetFulfilledState);
    }
    // getResourceName turns the recorded id into a readable name; a missing title, for example,
    // gives a message ending in id/currency_exchange_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
