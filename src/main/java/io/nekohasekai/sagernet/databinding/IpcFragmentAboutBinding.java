/*
 * Keeps typed references to the views of the ipc_fragment_about layout, so callers do not repeat
 * ID lookups or casts. Both inflate overloads create the layout and pass its root to bind. bind
 * looks up five IDs in a fixed order and builds an instance only when every one is found;
 * otherwise it throws and names the first ID that was missing. bind can also be called on a view
 * that is already inflated, but that root must be a LinearLayout.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Every public field is final and is set only by the private constructor that bind calls, so no
 * field is null on an instance that was returned.
 */
public final class IpcFragmentAboutBinding {
    /**
     * Private, and exposed through getRoot as a View and through getRootLayout as a LinearLayout.
     */
    private final LinearLayout rootView;
    public final TextView ipcAboutLinkPrivacy;
    public final TextView ipcAboutLinkTerms;
    public final LinearLayout ipcAboutRowHelp;
    public final LinearLayout ipcAboutRowVerchk;
    public final TextView ipcAboutVersion;

    private IpcFragmentAboutBinding(LinearLayout rootView, TextView ipcAboutLinkPrivacy, TextView ipcAboutLinkTerms, LinearLayout ipcAboutRowHelp, LinearLayout ipcAboutRowVerchk, TextView ipcAboutVersion) {
        this.rootView = rootView;
        this.ipcAboutLinkPrivacy = ipcAboutLinkPrivacy;
        this.ipcAboutLinkTerms = ipcAboutLinkTerms;
        this.ipcAboutRowHelp = ipcAboutRowHelp;
        this.ipcAboutRowVerchk = ipcAboutRowVerchk;
        this.ipcAboutVersion = ipcAboutVersion;
    }

    /**
     * Returns the same object as getRootLayout, widened to View for callers that need only a
     * generic root.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    /**
     * With a null parent, the root's layout_ attributes are not resolved against any container,
     * and the view is returned unattached.
     */
    public static IpcFragmentAboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so the parent only supplies layout params. When
     * attachToParent is true the view is added here instead, and parent must then be non-null.
     */
    public static IpcFragmentAboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ipc_fragment_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IpcFragmentAboutBinding bind(View view) {
        // id always holds the ID currently being looked up, so the exception below names the first
        // missing view in this lookup order.
        int id = R.id.ipc_about_link_privacy;
        TextView ipcAboutLinkPrivacy = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_link_privacy);
        if (ipcAboutLinkPrivacy != null) {
            id = R.id.ipc_about_link_terms;
            TextView ipcAboutLinkTerms = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_link_terms);
            if (ipcAboutLinkTerms != null) {
                id = R.id.ipc_about_row_help;
                LinearLayout ipcAboutRowHelp = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_about_row_help);
                if (ipcAboutRowHelp != null) {
                    id = R.id.ipc_about_row_verchk;
                    LinearLayout ipcAboutRowVerchk = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_about_row_verchk);
                    if (ipcAboutRowVerchk != null) {
                        id = R.id.ipc_about_version;
                        TextView ipcAboutVersion = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_version);
                        if (ipcAboutVersion != null) {
                            // The cast of view to LinearLayout throws ClassCastException if the
                            // root is another type, and it runs only after all five children have
                            // been found.
                            return new IpcFragmentAboutBinding((LinearLayout) view, ipcAboutLinkPrivacy, ipcAboutLinkTerms, ipcAboutRowHelp, ipcAboutRowVerchk, ipcAboutVersion);
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null. For example, if the privacy link is found but the
        // terms link is not, id still holds ipc_about_link_terms and the message shows its full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
