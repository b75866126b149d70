/*
 * Binds the template_operations_widget layout, whose root LinearLayout is exposed both through
 * getRoot and as templateOperationsLayout. The two inflate overloads build the view tree and pass
 * it to bind, which checks the root for null and casts it. The layout needs no child views to be
 * present.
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

public final class TemplateOperationsWidgetBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This refers to the root view, so it is identical to rootView.
     */
    public final LinearLayout templateOperationsLayout;

    private TemplateOperationsWidgetBinding(@NonNull LinearLayout rootView,
                                            @NonNull LinearLayout templateOperationsLayout) {
        this.rootView = rootView;
        this.templateOperationsLayout = templateOperationsLayout;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TemplateOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TemplateOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so it returns the layout's root rather than parent.
        // Attachment, when requested, is done by addView and requires a non-null parent.
        View root = inflater.inflate(R.layout.template_operations_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TemplateOperationsWidgetBinding bind(@NonNull View rootView) {
        // A null view fails here with a NullPointerException whose message is "rootView".
        Objects.requireNonNull(rootView, "rootView");

        // A root that is not a LinearLayout throws ClassCastException here, before the binding is
        // built.
        LinearLayout templateOperationsLayout = (LinearLayout) rootView;

        return new TemplateOperationsWidgetBinding((LinearLayout) rootView,
                templateOperationsLayout);
    }
}
