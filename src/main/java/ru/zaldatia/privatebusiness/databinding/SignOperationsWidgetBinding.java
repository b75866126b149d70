/*
 * Binds the sign_operations_widget layout, whose root LinearLayout is exposed both through getRoot
 * and as signOperationsLayout. Both inflate overloads build the view and end in bind, which is the
 * only place the root is checked and cast. No children are looked up.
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

public final class SignOperationsWidgetBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This is the same object as rootView, because the field refers to the layout's root.
     */
    public final LinearLayout signOperationsLayout;

    private SignOperationsWidgetBinding(@NonNull LinearLayout rootView,
                                        @NonNull LinearLayout signOperationsLayout) {
        this.rootView = rootView;
        this.signOperationsLayout = signOperationsLayout;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SignOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SignOperationsWidgetBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach, so it returns this layout's root. parent still provides
        // layout params, and a requested attachment needs it to be non-null.
        View root = inflater.inflate(R.layout.sign_operations_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SignOperationsWidgetBinding bind(@NonNull View rootView) {
        // A null view throws a NullPointerException whose message is "rootView" before the cast.
        Objects.requireNonNull(rootView, "rootView");

        // A root of another type throws ClassCastException here.
        LinearLayout signOperationsLayout = (LinearLayout) rootView;

        return new SignOperationsWidgetBinding((LinearLayout) rootView, signOperationsLayout);
    }
}
