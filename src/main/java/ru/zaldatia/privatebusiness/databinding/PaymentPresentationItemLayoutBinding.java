/*
 * Binds the payment_presentation_item_layout layout: a LinearLayout root with three required
 * TextViews beneath it, accountNumber, amount and name. The inflate overloads produce the tree and
 * pass it to bind. bind looks the children up one by one and stops at the first one missing, so
 * the error names only that ID.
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

public final class PaymentPresentationItemLayoutBinding
    implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView accountNumber;

    public final TextView amount;

    public final TextView name;

    /**
     * All three TextViews must be non-null, because bind reaches this constructor only after every
     * lookup has succeeded.
     */
    private PaymentPresentationItemLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull TextView accountNumber, @NonNull TextView amount, @NonNull TextView name) {
        this.rootView = rootView;
        this.accountNumber = accountNumber;
        this.amount = amount;
        this.name = name;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PaymentPresentationItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PaymentPresentationItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater returns this layout's root because it is not asked to attach.
        // attachToParent then triggers addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.payment_presentation_item_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PaymentPresentationItemLayoutBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run in order: account_number, amount, name. Each one overwrites id before
        // searching. For example, if account_number is found but amount is not, the block breaks
        // with id equal to R.id.amount, name is never searched, and the message names amount.
        missingId: {
            id = R.id.account_number;
            TextView accountNumber = ViewBindings.findChildViewById(rootView, id);
            if (accountNumber == null) {
                break missingId;
            }

            id = R.id.amount;
            TextView amount = ViewBindings.findChildViewById(rootView, id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            // The root is cast only after all three lookups succeed, so a non-LinearLayout root
            // with a missing child fails with NullPointerException rather than ClassCastException.
            return new PaymentPresentationItemLayoutBinding((LinearLayout) rootView, accountNumber,
                amount, name);
        }
        // The first missing view's ID is turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
