/*
 * Binds the operations_widget_error_state layout: a LinearLayout root, also exposed as
 * operationsWidgetErrorState, and a TextView with ID textView that must be present under it. Both
 * inflate paths converge on bind, which returns a binding only when the TextView is found.
 * Otherwise it throws a NullPointerException naming the missing ID.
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

public final class OperationsWidgetErrorStateBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This is the same object as rootView, not a separate child.
     */
    public final LinearLayout operationsWidgetErrorState;

    public final TextView textView;

    private OperationsWidgetErrorStateBinding(@NonNull LinearLayout rootView,
                                              @NonNull LinearLayout operationsWidgetErrorState, @NonNull TextView textView) {
        this.rootView = rootView;
        this.operationsWidgetErrorState = operationsWidgetErrorState;
        this.textView = textView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OperationsWidgetErrorStateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OperationsWidgetErrorStateBinding inflate(@NonNull LayoutInflater inflater,
                                                            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false flag keeps the inflater from attaching and returns the inflated root. parent
        // only shapes layout params unless attachToParent asks for addView, which needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.operations_widget_error_state, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OperationsWidgetErrorStateBinding bind(@NonNull View rootView) {
        int id;
        // The cast runs first, so a root that is not a LinearLayout throws ClassCastException
        // before any child is looked up.
        missingId: {
            LinearLayout operationsWidgetErrorState = (LinearLayout) rootView;
            id = R.id.textView;
            // A null result means no descendant of the root has this ID.
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            return new OperationsWidgetErrorStateBinding((LinearLayout) rootView,
                    operationsWidgetErrorState, textView);
        }
        // The ID is resolved to its resource name so the exception says which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
