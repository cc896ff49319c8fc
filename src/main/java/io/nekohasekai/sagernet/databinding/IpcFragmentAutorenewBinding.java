package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of R.layout.ipc_fragment_autorenew: two LinearLayouts, three TextViews and two
 * SwitchCompats under a LinearLayout root. All of them are required.
 */
public final class IpcFragmentAutorenewBinding {
    public final LinearLayout ipcArFailures;
    public final TextView ipcArFailuresEmpty;
    public final LinearLayout ipcArRecords;
    public final TextView ipcArRecordsEmpty;
    public final TextView ipcArRecordsMore;
    public final SwitchCompat ipcArSwitchRenew;
    public final SwitchCompat ipcArSwitchReset;
    private final LinearLayout rootView;

    /**
     * Arguments follow the field order after the root. bind must pass them in the same order,
     * because several share a type and a swap would still compile.
     */
    private IpcFragmentAutorenewBinding(LinearLayout linearLayout, LinearLayout linearLayout2, TextView textView, LinearLayout linearLayout3, TextView textView2, TextView textView3, SwitchCompat switchCompat, SwitchCompat switchCompat2) {
        this.rootView = linearLayout;
        this.ipcArFailures = linearLayout2;
        this.ipcArFailuresEmpty = textView;
        this.ipcArRecords = linearLayout3;
        this.ipcArRecordsEmpty = textView2;
        this.ipcArRecordsMore = textView3;
        this.ipcArSwitchRenew = switchCompat;
        this.ipcArSwitchReset = switchCompat2;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    public static IpcFragmentAutorenewBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Attachment is done here rather than by the inflater, so bind always receives the inflated
     * root itself, not the parent.
     */
    public static IpcFragmentAutorenewBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.ipc_fragment_autorenew, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static IpcFragmentAutorenewBinding bind(View view) {
        // i is updated before each lookup so the message names the ID that failed. When all seven
        // views are present it is never read.
        int i = R.id.ipc_ar_failures;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_ar_failures);
        if (linearLayout != null) {
            i = R.id.ipc_ar_failures_empty;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_failures_empty);
            if (textView != null) {
                i = R.id.ipc_ar_records;
                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_ar_records);
                if (linearLayout2 != null) {
                    i = R.id.ipc_ar_records_empty;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_records_empty);
                    if (textView2 != null) {
                        i = R.id.ipc_ar_records_more;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_records_more);
                        if (textView3 != null) {
                            i = R.id.ipc_ar_switch_renew;
                            SwitchCompat switchCompat = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.ipc_ar_switch_renew);
                            if (switchCompat != null) {
                                i = R.id.ipc_ar_switch_reset;
                                SwitchCompat switchCompat2 = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.ipc_ar_switch_reset);
                                if (switchCompat2 != null) {
                                    // The passed view must itself be the LinearLayout root.
                                    return new IpcFragmentAutorenewBinding((LinearLayout) view, linearLayout, textView, linearLayout2, textView2, textView3, switchCompat, switchCompat2);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
