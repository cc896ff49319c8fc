package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.ipc_fragment_about. Each field is set once in the constructor and
 * never changes.
 */
public final class IpcFragmentAboutBinding {
    private final LinearLayout rootView;
    public final TextView ipcAboutLinkPrivacy;
    public final TextView ipcAboutLinkTerms;
    public final LinearLayout ipcAboutRowHelp;
    public final LinearLayout ipcAboutRowVerchk;
    public final TextView ipcAboutVersion;

    private IpcFragmentAboutBinding(LinearLayout linearLayout, TextView textView, TextView textView2, LinearLayout linearLayout2, LinearLayout linearLayout3, TextView textView3) {
        this.rootView = linearLayout;
        this.ipcAboutLinkPrivacy = textView;
        this.ipcAboutLinkTerms = textView2;
        this.ipcAboutRowHelp = linearLayout2;
        this.ipcAboutRowVerchk = linearLayout3;
        this.ipcAboutVersion = textView3;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    public static IpcFragmentAboutBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so the parent only supplies layout params. When z
     * is true the view is added here instead, and viewGroup must then be non-null.
     */
    public static IpcFragmentAboutBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.ipc_fragment_about, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static IpcFragmentAboutBinding bind(View view) {
        // i always holds the ID currently being looked up, so the exception below names the first
        // missing view in this lookup order.
        int i = R.id.ipc_about_link_privacy;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_link_privacy);
        if (textView != null) {
            i = R.id.ipc_about_link_terms;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_link_terms);
            if (textView2 != null) {
                i = R.id.ipc_about_row_help;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_about_row_help);
                if (linearLayout != null) {
                    i = R.id.ipc_about_row_verchk;
                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_about_row_verchk);
                    if (linearLayout2 != null) {
                        i = R.id.ipc_about_version;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_about_version);
                        if (textView3 != null) {
                            // The root itself must be a LinearLayout, or this cast throws
                            // ClassCastException.
                            return new IpcFragmentAboutBinding((LinearLayout) view, textView, textView2, linearLayout, linearLayout2, textView3);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
