/*
 * Binds the sign_operations_widget_preview layout: a LinearLayout root, kept under the field name
 * lastOperationsLayout, and a required title TextView found beneath it. The inflate overloads
 * produce the tree and call bind. bind returns a binding only when the title exists and otherwise
 * throws a NullPointerException naming the missing resource.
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

public final class SignOperationsWidgetPreviewBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * Despite its name, this holds this layout's own root, the same object as rootView.
     */
    public final LinearLayout lastOperationsLayout;

    public final TextView operationsLayoutTitle;

    private SignOperationsWidgetPreviewBinding(@NonNull LinearLayout rootView,
                                               @NonNull LinearLayout lastOperationsLayout, @NonNull TextView operationsLayoutTitle) {
        this.rootView = rootView;
        this.lastOperationsLayout = lastOperationsLayout;
        this.operationsLayoutTitle = operationsLayoutTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SignOperationsWidgetPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SignOperationsWidgetPreviewBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // Because attachToRoot is false, the call returns the inflated root, so bind sees the
        // layout rather than the parent. attachToParent true then needs a non-null parent.
        View root = inflater.inflate(R.layout.sign_operations_widget_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SignOperationsWidgetPreviewBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block gives every failed lookup one error exit. id keeps the last searched
        // ID so the exit can name it.
        missingId: {
            LinearLayout lastOperationsLayout = (LinearLayout) rootView;
            id = R.id.operations_layout_title;
            // The root itself is not matched, only views below it.
            TextView operationsLayoutTitle = ViewBindings.findChildViewById(rootView, id);
            if (operationsLayoutTitle == null) {
                break missingId;
            }

            return new SignOperationsWidgetPreviewBinding((LinearLayout) rootView,
                    lastOperationsLayout, operationsLayoutTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message is the fixed text followed by the resource name of operations_layout_title.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
