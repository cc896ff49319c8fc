package com.ixdato.client.ui.store;

import android.content.Context;

import com.bestssr.client.R;
import com.ixdato.client.panel.XboardApi;

public final class StoreUiKt {
    public static final String displayText(XboardApi.ApiException e, Context context) {
        String server = e.getServerMessage();
        // A null server message falls back to the generic network error text.
        return server != null ? server : context.getString(R.string.ipc_network_error);
    }
}
