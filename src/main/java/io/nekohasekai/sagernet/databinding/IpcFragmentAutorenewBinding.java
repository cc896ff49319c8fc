/*
 * Wraps the ipc_fragment_autorenew layout: two LinearLayout containers, three TextViews and two
 * appcompat SwitchCompat toggles, all under a LinearLayout root. The inflate overloads inflate the
 * layout and delegate to bind. bind does seven lookups, each nested inside the success of the one
 * before, so it returns only a fully populated instance. If any lookup fails, it throws a
 * NullPointerException that names the ID where the chain stopped.
 */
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
 * Immutable once built; the private constructor is reachable only from bind, after every lookup
 * has succeeded.
 */
public final class IpcFragmentAutorenewBinding {
    /**
     * Declared as LinearLayout, and the bind cast requires that type. A layout change to any other
     * container class would make bind throw ClassCastException.
     */
    public final LinearLayout ipcArFailures;
    public final TextView ipcArFailuresEmpty;
    public final LinearLayout ipcArRecords;
    public final TextView ipcArRecordsEmpty;
    public final TextView ipcArRecordsMore;
    /**
     * Typed as the appcompat SwitchCompat, so the layout must use that class, or a subclass of it,
     * for both switch IDs.
     */
    public final SwitchCompat ipcArSwitchRenew;
    public final SwitchCompat ipcArSwitchReset;
    /**
     * Returned by getRootLayout as a LinearLayout and by getRoot as a View; both return this same
     * reference.
     */
    private final LinearLayout rootView;

    private IpcFragmentAutorenewBinding(LinearLayout rootView, LinearLayout ipcArFailures, TextView ipcArFailuresEmpty, LinearLayout ipcArRecords, TextView ipcArRecordsEmpty, TextView ipcArRecordsMore, SwitchCompat ipcArSwitchRenew, SwitchCompat ipcArSwitchReset) {
        this.rootView = rootView;
        this.ipcArFailures = ipcArFailures;
        this.ipcArFailuresEmpty = ipcArFailuresEmpty;
        this.ipcArRecords = ipcArRecords;
        this.ipcArRecordsEmpty = ipcArRecordsEmpty;
        this.ipcArRecordsMore = ipcArRecordsMore;
        this.ipcArSwitchRenew = ipcArSwitchRenew;
        this.ipcArSwitchReset = ipcArSwitchReset;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    /**
     * Delegates with a null parent and no attaching, so the caller must add the returned root to a
     * container itself.
     */
    public static IpcFragmentAutorenewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches. When attachToParent is true, addView attaches the root here,
     * and a null parent would then throw before bind runs.
     */
    public static IpcFragmentAutorenewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ipc_fragment_autorenew, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IpcFragmentAutorenewBinding bind(View view) {
        // id is updated before each lookup so the message names the ID that failed. When all seven
        // views are present it is never read.
        int id = R.id.ipc_ar_failures;
        // A null result only moves control to the throw at the end. No later lookup runs, so
        // exactly one ID is checked per missing view.
        LinearLayout ipcArFailures = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_ar_failures);
        if (ipcArFailures != null) {
            id = R.id.ipc_ar_failures_empty;
            TextView ipcArFailuresEmpty = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_failures_empty);
            if (ipcArFailuresEmpty != null) {
                id = R.id.ipc_ar_records;
                LinearLayout ipcArRecords = (LinearLayout) ViewBindings.findChildViewById(view, R.id.ipc_ar_records);
                if (ipcArRecords != null) {
                    id = R.id.ipc_ar_records_empty;
                    TextView ipcArRecordsEmpty = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_records_empty);
                    if (ipcArRecordsEmpty != null) {
                        id = R.id.ipc_ar_records_more;
                        TextView ipcArRecordsMore = (TextView) ViewBindings.findChildViewById(view, R.id.ipc_ar_records_more);
                        if (ipcArRecordsMore != null) {
                            // If the three text views and both containers exist but this switch
                            // does not, id ends as ipc_ar_switch_renew and the reset switch is
                            // never looked up.
                            id = R.id.ipc_ar_switch_renew;
                            SwitchCompat ipcArSwitchRenew = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.ipc_ar_switch_renew);
                            if (ipcArSwitchRenew != null) {
                                id = R.id.ipc_ar_switch_reset;
                                SwitchCompat ipcArSwitchReset = (SwitchCompat) ViewBindings.findChildViewById(view, R.id.ipc_ar_switch_reset);
                                if (ipcArSwitchReset != null) {
                                    // The root cast happens last, so a non-LinearLayout root
                                    // passes all seven lookups and then fails with
                                    // ClassCastException.
                                    return new IpcFragmentAutorenewBinding((LinearLayout) view, ipcArFailures, ipcArFailuresEmpty, ipcArRecords, ipcArRecordsEmpty, ipcArRecordsMore, ipcArSwitchRenew, ipcArSwitchReset);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full resource name, so the message shows
        // which of the seven views is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
