/*
 * Binds the last_operations_widget layout and exposes its root LinearLayout both through getRoot
 * and as lastOperationsLayout. The two inflate overloads build the view tree and pass it to bind,
 * which is the one place that checks and casts the root.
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

public final class LastOperationsWidgetBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This is the same object as rootView, because the layout's root carries this view, so no
     * child lookup is needed.
     */
    public final LinearLayout lastOperationsLayout;

    private LastOperationsWidgetBinding(@NonNull LinearLayout rootView,
                                        @NonNull LinearLayout lastOperationsLayout) {
        this.rootView = rootView;
        this.lastOperationsLayout = lastOperationsLayout;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LastOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LastOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false stops the inflater from attaching, while parent still supplies layout
        // params. The view is attached only when requested, and parent must then be non-null.
        View root = inflater.inflate(R.layout.last_operations_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LastOperationsWidgetBinding bind(@NonNull View rootView) {
        // A null view fails here with a NullPointerException whose message is "rootView", before
        // the cast can run.
        Objects.requireNonNull(rootView, "rootView");

        LinearLayout lastOperationsLayout = (LinearLayout) rootView;

        return new LastOperationsWidgetBinding((LinearLayout) rootView, lastOperationsLayout);
    }
}
