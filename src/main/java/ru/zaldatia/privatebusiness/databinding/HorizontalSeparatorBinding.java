/*
 * Wraps the horizontal_separator layout, whose root must be a LinearLayout, in a ViewBinding that
 * exposes only that root. Both inflate overloads end in bind, which does the null check and the
 * cast, so a view built elsewhere is wrapped the same way.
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

public final class HorizontalSeparatorBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    private HorizontalSeparatorBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HorizontalSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HorizontalSeparatorBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here; parent only supplies layout params. Attaching happens
        // by hand below, so attachToParent true with a null parent throws at addView.
        View root = inflater.inflate(R.layout.horizontal_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HorizontalSeparatorBinding bind(@NonNull View rootView) {
        Objects.requireNonNull(rootView, "rootView");

        // A root of any type other than LinearLayout throws ClassCastException here.
        return new HorizontalSeparatorBinding((LinearLayout) rootView);
    }
}
