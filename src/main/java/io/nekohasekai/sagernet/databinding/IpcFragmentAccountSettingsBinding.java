/*
 * Binds the ipc_fragment_account_settings layout to four public fields and a private LinearLayout
 * root. Both inflate overloads inflate the layout and hand its root to bind. bind resolves four
 * IDs in sequence and either returns a complete instance or throws with the name of the first ID
 * it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Only bind creates instances, through the private constructor, so every field is non-null once an
 * instance is returned.
 */
public final class IpcFragmentAccountSettingsBinding {
    public final LinearLayout ipcAccsetCard;
    /**
     * Typed as a plain View because bind does no cast on this lookup, so any view class with this
     * ID is accepted.
     */
    public final View ipcAccsetEmailDivider;
    public final LinearLayout ipcAccsetRowEmailRow;
    public final LinearLayout ipcAccsetRowPasswordRow;
    private final LinearLayout rootView;

    private IpcFragmentAccountSettingsBinding(LinearLayout rootView, LinearLayout ipcAccsetCard, View ipcAccsetEmailDivider, LinearLayout ipcAccsetRowEmailRow, LinearLayout ipcAccsetRowPasswordRow) {
        this.rootView = rootView;
        this.ipcAccsetCard = ipcAccsetCard;
        this.ipcAccsetEmailDivider = ipcAccsetEmailDivider;
        this.ipcAccsetRowEmailRow = ipcAccsetRowEmailRow;
        this.ipcAccsetRowPasswordRow = ipcAccsetRowPasswordRow;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    /**
     * Uses no parent and no attaching, so the root's layout params from the XML are not applied by
     * a container.
     */
    public static IpcFragmentAccountSettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is always false, so the inflater returns the layout root itself. Attaching
     * happens through addView only when attachToParent is true, which then needs a non-null
     * parent.
     */
    public static IpcFragmentAccountSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ipc_fragment_account_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IpcFragmentAccountSettingsBinding bind(View view) {
        // Views are checked in this order. id tracks the current ID, so the error reports the first
        // one absent.
        int id = R.id.ipc_accset_card;
        LinearLayout ipcAccsetCard = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_card);
        if (ipcAccsetCard != null) {
            id = R.id.ipc_accset_email_divider;
            // This result is not cast, unlike the other three lookups, so a wrong view type here
            // never fails binding.
            View ipcAccsetEmailDivider = ViewBindings.findChildViewById(view, R.id.ipc_accset_email_divider);
            if (ipcAccsetEmailDivider != null) {
                id = R.id.ipc_accset_row_email_row;
                LinearLayout ipcAccsetRowEmailRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_row_email_row);
                if (ipcAccsetRowEmailRow != null) {
                    id = R.id.ipc_accset_row_password_row;
                    LinearLayout ipcAccsetRowPasswordRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_row_password_row);
                    if (ipcAccsetRowPasswordRow != null) {
                        // The root is cast to LinearLayout only at this point, so a root of
                        // another type fails with ClassCastException and not with the missing-view
                        // error.
                        return new IpcFragmentAccountSettingsBinding((LinearLayout) view, ipcAccsetCard, ipcAccsetEmailDivider, ipcAccsetRowEmailRow, ipcAccsetRowPasswordRow);
                    }
                }
            }
        }
        // Both the resource name and the exception depend on id. For example, a missing password
        // row leaves id at ipc_accset_row_password_row.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
