/*
 * Binds the currency exchange rate widget layout, whose only exposed view is its root
 * LinearLayout, reachable both through getRoot and as currencyExchangeRateLayout. bind looks up no
 * children, so it can only fail on a null root or one that is not a LinearLayout.
 */
package ru.zaldatia.privatebusiness.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import java.util.Objects;

import ru.zaldatia.privatebusiness.R;

public final class CurrencyExchangeRateWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout currencyExchangeRateLayout;

  private CurrencyExchangeRateWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout currencyExchangeRateLayout) {
    this.rootView = rootView;
    this.currencyExchangeRateLayout = currencyExchangeRateLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurrencyExchangeRateWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrencyExchangeRateWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView below attaches, so attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.currency_exchange_rate_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CurrencyExchangeRateWidgetBinding bind(@NonNull View rootView) {
    // With no child lookups, this is the only null check: a null root throws NullPointerException
    // with the message rootView before the cast is reached.
    Objects.requireNonNull(rootView, "rootView");

    LinearLayout currencyExchangeRateLayout = (LinearLayout) rootView;

    return new CurrencyExchangeRateWidgetBinding((LinearLayout) rootView,
        currencyExchangeRateLayout);
  }
}
