/*
 * Binds the operations_widget_fulfilled_state layout: a LinearLayout root, exposed also as
 * operationsWidgetFulfilledState, and a required title TextView beneath it. Both inflate overloads
 * feed the inflated root into bind. bind looks up the title before casting the root, so a missing
 * title is reported before the root type is checked.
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

public final class OperationsWidgetFulfilledStateBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView operationsLayoutTitle;

    /**
     * This is the root view itself, the same object getRoot returns.
     */
    public final LinearLayout operationsWidgetFulfilledState;

    private OperationsWidgetFulfilledStateBinding(@NonNull LinearLayout rootView,
                                                  @NonNull TextView operationsLayoutTitle,
                                                  @NonNull LinearLayout operationsWidgetFulfilledState) {
        this.rootView = rootView;
        this.operationsLayoutTitle = operationsLayoutTitle;
        this.operationsWidgetFulfilledState = operationsWidgetFulfilledState;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OperationsWidgetFulfilledStateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OperationsWidgetFulfilledStateBinding inflate(@NonNull LayoutInflater inflater,
                                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns this layout's root instead of the parent. Attaching
        // is done by hand afterwards and requires a non-null parent.
        View root = inflater.inflate(R.layout.operations_widget_fulfilled_state, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OperationsWidgetFulfilledStateBinding bind(@NonNull View rootView) {
        int id;
        // On a missing child, the labeled block exits to the shared error path, and id tells that
        // path which lookup failed.
        missingId: {
            id = R.id.operations_layout_title;
            // Unlike the sibling bindings, this lookup runs before the root is cast. With no title
            // present, the NullPointerException below is thrown even if the root is not a
            // LinearLayout.
            TextView operationsLayoutTitle = ViewBindings.findChildViewById(rootView, id);
            if (operationsLayoutTitle == null) {
                break missingId;
            }

            // This is reached only after the title is found, so a wrongly typed root fails here
            // with ClassCastException.
            LinearLayout operationsWidgetFulfilledState = (LinearLayout) rootView;

            return new OperationsWidgetFulfilledStateBinding((LinearLayout) rootView,
                    operationsLayoutTitle, operationsWidgetFulfilledState);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message joins the fixed text with the resource name of operations_layout_title.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
