/*
 * Drives one whole session in a fixed order: pair two printers, init, accept the enable request,
 * scan, list paired devices, feed a found broadcast and a finished broadcast, stop, connect, then
 * print text and a barcode. The order matters: the enable step needs the adapter still off at
 * init, and the printing steps need the connection made first. After each step, show idles the
 * main looper and prints only the callbacks and toasts that are new since the last step, using the
 * two counters.
 */
package com.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * The host example: plays the engine's part under Robolectric, calls each of the plug-in's jobs
 * and prints what comes back. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EBrowserView page = new EBrowserView();
    private final EUExBluetooth plugin = new EUExBluetooth(activity, page);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Index of the first page callback not yet printed; show advances it, and the connect loop
     * compares the callback count against it to see a new answer.
     */
    private int callbacks;
    /**
     * Toast count already reported, so show prints a toast only when the count grows.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        paired.add(printer("00:11:22:33:44:55", "Printer A", BluetoothDevice.BOND_BONDED));
        paired.add(printer("00:11:22:33:44:66", "Printer B", BluetoothDevice.BOND_BONDED));
        shadowOf(adapter).setBondedDevices(paired);
        System.out.println("adapter enabled: " + adapter.isEnabled());

        // charFormat GBK sets the charset that printText later encodes with.
        plugin.init(new String[] {"{\"charFormat\":\"GBK\"}"});
        show("init");
        // Returns null if init answered at once instead of asking to enable, and the next line
        // would then throw.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  enable request started: " + request.intent.getAction() + ", accepted");
        shadowOf(adapter).setEnabled(true);
        // RESULT_OK with the adapter now on; in the tests, RESULT_CANCELED answers resultCode 0
        // instead.
        plugin.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        show("enable request's result");

        plugin.scanDevice(new String[0]);
        show("scanDevice");
        // In the tests, findBoundDevice also starts discovery, so the next line prints true.
        plugin.findBoundDevice(new String[0]);
        show("findBoundDevice");
        System.out.println("  discovering: " + adapter.isDiscovering());
        // BOND_NONE matters: in the tests, only unpaired found devices are reported, with finish
        // 1.
        BluetoothDevice found = printer("00:11:22:33:44:77", "Printer C", BluetoothDevice.BOND_NONE);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        show("found broadcast");
        // In the tests, this answers {"finish":0} to the scan callback.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        show("finished broadcast");
        plugin.stopScanDevice(new String[0]);
        show("stopScanDevice");
        System.out.println("  discovering: " + adapter.isDiscovering());

        plugin.connect(new String[] {"{\"address\":\"00:11:22:33:44:55\"}"});
        // Connecting runs on a background thread, so this polls for up to 500 × 10 ms = 5 s and
        // idles the main looper so that the handler's messages turn into callbacks. The loop stops
        // once uriTasks grows past callbacks.
        for (int i = 0; i < 500 && page.uriTasks.size() == callbacks; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("connect");
        // The sink is read after each print, and hex drains what is available, so each printout
        // shows only the bytes written since the previous read.
        InputStream printerInput = shadowOf(found.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

        // In the tests, commas in content are dropped and content then tail are sent in the init
        // charset.
        plugin.printText(new String[] {"{\"content\":\"商品,单价\",\"tail\":\"谢谢\"}"});
        show("printText");
        System.out.println("  printer got: " + hex(printerInput));
        // Expected output is 1D 6B 49 0F, then "{B6901234567892", then 0A: 73 is 0x49, and 15 data
        // bytes gives 0x0F.
        plugin.printCode(new String[] {"6901234567892"});
        show("printCode");
        System.out.println("  printer got: " + hex(printerInput));
    }

    private BluetoothDevice printer(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void show(String step) {
        // Idles first so queued handler messages become page callbacks before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + ":");
        for (; callbacks < page.uriTasks.size(); callbacks++) {
            System.out.println("  page got: " + page.uriTasks.get(callbacks));
        }
        // Only the latest toast's text is printed, even if several toasts appeared since the last
        // step.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Two uppercase hex digits per byte, separated by spaces, read until nothing is available; an
     * empty stream gives "".
     */
    private static String hex(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (in.available() > 0) {
            sb.append(String.format("%02X ", in.read()));
        }
        return sb.toString().trim();
    }
}
