/*
 * Invisible activity that performs a single quick toggle of the background service. It binds
 * through SagerConnection in onCreate and reads the service state once in onServiceConnected. It
 * hands that state to IpcQuickSwitch.request and finishes right away, and onDestroy then releases
 * the binding. Every other callback defers to the interface's default implementation.
 */
package com.ixdato.client.ui;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;
import io.nekohasekai.sagernet.aidl.TrafficData;
import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.SagerConnection;

import androidx.core.content.ContextCompat;

/**
 * 快速开关。
 *
 * 流程：
 * 1. 连接 SagerConnection 以获取 SagerNetService。
 * 2. onServiceConnected 后读取当前连接状态。
 * 3. 交由 IpcQuickSwitch 决策启停。
 * 4. 随即 finish()，不需要用户交互。
 */
public final class IpcQuickSwitchActivity extends Activity implements SagerConnection.Callback {
    private final SagerConnection connection = new SagerConnection(0, false);

    @Override
    public void cbSelectorUpdate(long id) {
        // The Kotlin interface exposes its default bodies through DefaultImpls, so each Java
        // override forwards there explicitly.
        SagerConnection.Callback.DefaultImpls.cbSelectorUpdate(this, id);
    }

    @Override
    public void cbSpeedUpdate(SpeedDisplayData stats) {
        SagerConnection.Callback.DefaultImpls.cbSpeedUpdate(this, stats);
    }

    @Override
    public void cbTrafficUpdate(TrafficData data) {
        SagerConnection.Callback.DefaultImpls.cbTrafficUpdate(this, data);
    }

    @Override
    public void missingPlugin(String profileName, String pluginName) {
        SagerConnection.Callback.DefaultImpls.missingPlugin(this, profileName, pluginName);
    }

    @Override
    public void onBinderDied() {
        SagerConnection.Callback.DefaultImpls.onBinderDied(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection.connect(this, this);
        // ShortcutManager exists from API 25 (N_MR1), so older devices skip the usage report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Records use of the shortcut with id "toggle" so the launcher can rank it.
            ShortcutApiHelper.reportToggle(ContextCompat.getSystemService(this, ShortcutManager.class));
        }
    }

    @Override
    public void onDestroy() {
        connection.disconnect(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ISagerNetService service) {
        BaseService.State state;
        try {
            // The service returns the state as an int that is used as an ordinal index into
            // BaseService.State.
            state = BaseService.State.values()[service.getState()];
        } catch (RemoteException e) {
            // If the remote call fails, nothing is toggled and the activity simply closes.
            finish();
            return;
        }
        IpcQuickSwitch.INSTANCE.request(state);
        // Finishing right after the request triggers onDestroy, which disconnects the service
        // binding.
        finish();
    }

    @Override
    public void onServiceDisconnected() {
        SagerConnection.Callback.DefaultImpls.onServiceDisconnected(this);
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String msg) {
        // 本 Activity 是短命对象；连接建立后立即 finish()，因此不需要处理状态变化。
    }
}
