package com.misalia.messefrankfurt.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearDetailsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void probe() throws Exception
    {
        host = NearTabsFragmentTest.fairToday();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        host.startAtDashboard();
        host.dialog().dismiss();
        NearTabsFragmentTest.tapTile(host, "Near me");
        host.runUntil(() -> host.dialog() != null, 3000);
        host.dialog().dismiss();
        NearTabsFragmentTest.beacon(2);
        NearTabsFragmentTest.beacon(3);
        host.runUntil(() -> false, 500);
        RecyclerView list = host.activity.findViewById(R.id.beaconList);
        list.getChildAt(1).performClick();
        host.runUntil(() -> false, 1000);
        host.screenshot("details_probe_3");
        System.out.println("DET " + AppHost.texts(host.topView()));
        host.activity.onBackPressed();
        host.runUntil(() -> false, 500);
        list = host.activity.findViewById(R.id.beaconList);
        list.getChildAt(0).performClick();
        host.runUntil(() -> false, 1000);
        host.screenshot("details_probe_2");
        System.out.println("DET " + AppHost.texts(host.topView()));
    }
}
