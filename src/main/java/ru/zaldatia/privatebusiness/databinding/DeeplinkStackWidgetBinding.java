/*
 * Binds the deeplink stack widget layout: a root LinearLayout, also exposed as
 * deeplinkStackLayout, holding four nested LinearLayouts. bind looks them up in a fixed order,
 * between, budget, business, hcs, and throws naming the first one absent, so a layout missing
 * several reports only the earliest. inflate only builds the tree and defers to bind, and the
 * binding keeps final references to the views found.
 */
package ru.zaldatia.privatebusiness.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zaldatia.privatebusiness.R;

public final class DeeplinkStackWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout deeplinkStackBetweenLayout;

  @NonNull
  public final LinearLayout deeplinkStackBudgetLayout;

  @NonNull
  public final LinearLayout deeplinkStackBusinessLayout;

  @NonNull
  public final LinearLayout deeplinkStackHcsLayout;

  @NonNull
  public final LinearLayout deeplinkStackLayout;

  private DeeplinkStackWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout deeplinkStackBetweenLayout,
      @NonNull LinearLayout deeplinkStackBudgetLayout,
      @NonNull LinearLayout deeplinkStackBusinessLayout,
      @NonNull LinearLayout deeplinkStackHcsLayout, @NonNull LinearLayout deeplinkStackLayout) {
    this.rootView = rootView;
    this.deeplinkStackBetweenLayout = deeplinkStackBetweenLayout;
    this.deeplinkStackBudgetLayout = deeplinkStackBudgetLayout;
    this.deeplinkStackBusinessLayout = deeplinkStackBusinessLayout;
    this.deeplinkStackHcsLayout = deeplinkStackHcsLayout;
    this.deeplinkStackLayout = deeplinkStackLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeeplinkStackWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeeplinkStackWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; the root is attached by addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.deeplink_stack_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeeplinkStackWidgetBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the current lookup; if the first three containers are found but
    // deeplink_stack_hcs_layout is absent, the break leaves id on that one and the message ends in
    // id/deeplink_stack_hcs_layout.
    missingId: {
      id = R.id.deeplink_stack_between_layout;
      // The result is cast to LinearLayout, so a view with this id of another type throws
      // ClassCastException instead of reaching the missing-id branch; the same holds for the next
      // three lookups.
      LinearLayout deeplinkStackBetweenLayout = ViewBindings.findChildViewById(rootView, id);
      if (deeplinkStackBetweenLayout == null) {
        break missingId;
      }

      id = R.id.deeplink_stack_budget_layout;
      LinearLayout deeplinkStackBudgetLayout = ViewBindings.findChildViewById(rootView, id);
      if (deeplinkStackBudgetLayout == null) {
        break missingId;
      }

      id = R.id.deeplink_stack_business_layout;
      LinearLayout deeplinkStackBusinessLayout = ViewBindings.findChildViewById(rootView, id);
      if (deeplinkStackBusinessLayout == null) {
        break missingId;
      }

      id = R.id.deeplink_stack_hcs_layout;
      LinearLayout deeplinkStackHcsLayout = ViewBindings.findChildViewById(rootView, id);
      if (deeplinkStackHcsLayout == null) {
        break missingId;
      }

      // The root doubles as deeplinkStackLayout, so it needs no lookup; the root must be a
      // LinearLayout or this cast throws.
      LinearLayout deeplinkStackLayout = (LinearLayout) rootView;

      return new DeeplinkStackWidgetBinding((LinearLayout) rootView, deeplinkStackBetweenLayout,
          deeplinkStackBudgetLayout, deeplinkStackBusinessLayout, deeplinkStackHcsLayout,
          deeplinkStackLayout);
    }
    // Only the first missing container is ever reported, since the block is left at the first null
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
