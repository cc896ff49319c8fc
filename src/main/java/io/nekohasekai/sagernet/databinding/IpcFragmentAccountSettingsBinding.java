package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.ipc_fragment_account_settings. Every field is required and set once.
 */
public final class IpcFragmentAccountSettingsBinding {
    public final LinearLayout ipcAccsetCard;
    public final View ipcAccsetEmailDivider;
    public final LinearLayout ipcAccsetRowEmailRow;
    public final LinearLayout ipcAccsetRowPasswordRow;
    private final LinearLayout rootView;

    private IpcFragmentAccountSettingsBinding(LinearLayout linearLayout, LinearLayout linearLayout2, View view, LinearLayout linearLayout3, LinearLayout linearLayout4) {
        this.rootView = linearLayout;
        this.ipcAccsetCard = linearLayout2;
        this.ipcAccsetEmailDivider = view;
        this.ipcAccsetRowEmailRow = linearLayout3;
        this.ipcAccsetRowPasswordRow = linearLayout4;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    /**
     * With a null parent, the root's layout_ attributes are not applied and nothing is attached.
     */
    public static IpcFragmentAccountSettingsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static IpcFragmentAccountSettingsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.ipc_fragment_account_settings, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static IpcFragmentAccountSettingsBinding bind(View view) {
        // Views are checked in this order. i tracks the current ID, so the error reports the first
        // one absent.
        int i = R.id.ipc_accset_card;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_card);
        if (linearLayout != null) {
            i = R.id.ipc_accset_email_divider;
            // The divider is kept as a plain View, so any view type under this ID is accepted.
            View findChildViewById = ViewBindings.findChildViewById(view, R.id.ipc_accset_email_divider);
            if (findChildViewById != null) {
                i = R.id.ipc_accset_row_email_row;
                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_row_email_row);
                if (linearLayout2 != null) {
                    i = R.id.ipc_accset_row_password_row;
                    LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_accset_row_password_row);
                    if (linearLayout3 != null) {
                        return new IpcFragmentAccountSettingsBinding((LinearLayout) view, linearLayout, findChildViewById, linearLayout2, linearLayout3);
                    }
                }
            }
        }
        // Thrown only when a lookup returns null. A view of the wrong type fails earlier with
        // ClassCastException instead.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
