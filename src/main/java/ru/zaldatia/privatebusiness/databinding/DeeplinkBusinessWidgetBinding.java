/*
 * Binds the deeplink business widget layout, an ImageView and a TextView within a root
 * LinearLayout that is also exposed as deeplinkBusinessLayout. inflate builds the view tree and
 * defers to bind, which checks the image and then the text, throwing with the resource name of the
 * first one not found.
 */
package ru.zaldatia.privatebusiness.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zaldatia.privatebusiness.R;

public final class DeeplinkBusinessWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appwidgetImage;

  @NonNull
  public final TextView appwidgetText;

  @NonNull
  public final LinearLayout deeplinkBusinessLayout;

  private DeeplinkBusinessWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView appwidgetImage, @NonNull TextView appwidgetText,
      @NonNull LinearLayout deeplinkBusinessLayout) {
    this.rootView = rootView;
    this.appwidgetImage = appwidgetImage;
    this.appwidgetText = appwidgetText;
    this.deeplinkBusinessLayout = deeplinkBusinessLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeeplinkBusinessWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeeplinkBusinessWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the root matching layout params while leaving it unattached;
    // attaching happens in addView below, which requires a non-null parent if attachToParent is
    // true.
    View root = inflater.inflate(R.layout.deeplink_business_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeeplinkBusinessWidgetBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the latest lookup, so the code after this block reports exactly
    // the child that was missing; checking stops at the first miss.
    missingId: {
      id = R.id.appwidget_image;
      ImageView appwidgetImage = ViewBindings.findChildViewById(rootView, id);
      if (appwidgetImage == null) {
        break missingId;
      }

      id = R.id.appwidget_text;
      TextView appwidgetText = ViewBindings.findChildViewById(rootView, id);
      if (appwidgetText == null) {
        break missingId;
      }

      // No lookup is needed because this field is the root itself; a non-LinearLayout root throws
      // ClassCastException here.
      LinearLayout deeplinkBusinessLayout = (LinearLayout) rootView;

      return new DeeplinkBusinessWidgetBinding((LinearLayout) rootView, appwidgetImage, appwidgetText,
          deeplinkBusinessLayout);
    }
    // For a missing text view the message ends in id/appwidget_text, the name getResourceName
    // gives for the recorded id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
