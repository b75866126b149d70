/*
 * Binds the operations_widget_logged_out_state layout: a LinearLayout root, also exposed as
 * operationsWidgetLoggedOutState, and a required TextView with ID textView. The inflate overloads
 * build the tree and delegate to bind. bind either returns a fully filled binding or throws a
 * NullPointerException naming the absent ID.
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

public final class OperationsWidgetLoggedOutStateBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * This holds the root view itself rather than a child.
     */
    public final LinearLayout operationsWidgetLoggedOutState;

    public final TextView textView;

    private OperationsWidgetLoggedOutStateBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout operationsWidgetLoggedOutState, @NonNull TextView textView) {
        this.rootView = rootView;
        this.operationsWidgetLoggedOutState = operationsWidgetLoggedOutState;
        this.textView = textView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OperationsWidgetLoggedOutStateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OperationsWidgetLoggedOutStateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's root, which bind expects. The optional
        // addView below then needs a non-null parent.
        View root = inflater.inflate(R.layout.operations_widget_logged_out_state, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OperationsWidgetLoggedOutStateBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup that finds nothing breaks here. Only the success path returns from inside
        // the block.
        missingId: {
            LinearLayout operationsWidgetLoggedOutState = (LinearLayout) rootView;
            id = R.id.textView;
            // Only the root's descendants are searched for this ID.
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            return new OperationsWidgetLoggedOutStateBinding((LinearLayout) rootView,
                operationsWidgetLoggedOutState, textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The exception carries the resource name of textView, since id was last set to it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
