package com.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class EUExBluetoothTest {

    private static final String A = "{\"name\":\"A\",\"address\":\"00:11:22:33:44:55\"}";
    private static final String B = "{\"name\":\"B\",\"address\":\"00:11:22:33:44:66\"}";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EBrowserView page = new EBrowserView();
    private final EUExBluetooth plugin = new EUExBluetooth(activity, page);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothSocket socket;

    public EUExBluetoothTest() throws IOException {
        socket = device("00:11:22:33:44:55", "A", BluetoothDevice.BOND_BONDED).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static String js(String method, String json) {
        return "javascript:if(" + method + "){" + method + "('" + json + "');}";
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init(String json, boolean enabled) {
        shadowOf(adapter).setEnabled(enabled);
        plugin.init(new String[] {json});
        idle();
    }

    private void pairTwo() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
                device("00:11:22:33:44:55", "A", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:66", "B", BluetoothDevice.BOND_BONDED))));
    }

    private String last() {
        return page.uriTasks.get(page.uriTasks.size() - 1);
    }

    private void connect(String address) throws InterruptedException {
        int before = page.uriTasks.size();
        plugin.connect(new String[] {"{\"address\":\"" + address + "\"}"});
        for (int i = 0; i < 500 && page.uriTasks.size() == before; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private byte[] printed() throws IOException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void initAnswersOneWhenTheAdapterIsOn() {
        init("{}", true);
        assertEquals(Arrays.asList(js(JsConst.CALLBACK_INIT, "{\"resultCode\":1,\"name\":\"bluetooth_open\"}")), page.uriTasks);
    }

    @Test
    public void initAsksToEnableAndAnswersZeroWhenRefused() {
        init("{}", false);
        assertTrue(page.uriTasks.isEmpty());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        plugin.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(js(JsConst.CALLBACK_INIT, "{\"resultCode\":0,\"name\":\"bluetooth_open\"}"), last());
    }

    @Test
    public void findBoundDeviceListsThePairedPrintersOnceEachAndStartsDiscovery() {
        init("{}", true);
        pairTwo();
        plugin.findBoundDevice(new String[0]);
        plugin.findBoundDevice(new String[0]);
        assertEquals(js(JsConst.CALLBACK_DISCOVERY, "[" + A + "," + B + "]"), page.uriTasks.get(1));
        assertEquals(page.uriTasks.get(1), page.uriTasks.get(2));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void findBoundDeviceBeforeInitStillStartsDiscovery() {
        pairTwo();
        plugin.findBoundDevice(new String[0]);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void findBoundDeviceWithNonePairedAnswersNull() {
        init("{}", true);
        plugin.findBoundDevice(new String[0]);
        assertEquals(js(JsConst.CALLBACK_DISCOVERY, "{\"name\":\"null\",\"address\":\"null\"}"), last());
    }

    @Test
    public void scanReportsUnpairedDevicesOnceAndNothingAfterClean() {
        init("{}", true);
        plugin.scanDevice(new String[0]);
        plugin.scanDevice(new String[0]);
        for (BluetoothDevice found : Arrays.asList(device("00:11:22:33:44:77", "C", BluetoothDevice.BOND_NONE),
                device("00:11:22:33:44:55", "A", BluetoothDevice.BOND_BONDED))) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(Arrays.asList(
                js(JsConst.ON_LE_SCAN, "{\"name\":\"C\",\"address\":\"00:11:22:33:44:77\",\"finish\":1}"),
                js(JsConst.ON_LE_SCAN, "{\"finish\":0}")), page.uriTasks.subList(1, 3));
        assertEquals(3, page.uriTasks.size());
        plugin.clean();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(3, page.uriTasks.size());
    }

    @Test
    public void stopScanDeviceCancelsDiscovery() {
        init("{}", true);
        adapter.startDiscovery();
        plugin.stopScanDevice(new String[0]);
        idle();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectAnswersTheUpperCasedAddressOnceConnected() throws Exception {
        init("{}", true);
        connect("00:11:22:33:44:aa");
        assertEquals(js(JsConst.CALLBACK_CONNECT, "{\"address\":\"00:11:22:33:44:AA\",\"connectState\":3}"), last());
    }

    @Test
    public void aFailedConnectionAnswersZero() throws Exception {
        init("{}", true);
        socket.close(); // Robolectric's socket throws on connect once closed
        connect("00:11:22:33:44:55");
        assertEquals(js(JsConst.CALLBACK_CONNECT, "{\"address\":\"00:11:22:33:44:55\",\"connectState\":0}"), last());
    }

    @Test
    public void connectWithoutParametersOrAValidAddressAnswersTheErrorCallback() {
        plugin.connect(new String[0]);
        assertTrue(last().contains("'error params!'"));
        init("{}", true);
        plugin.connect(new String[] {"{\"address\":\"printer\"}"});
        idle();
        assertTrue(last().contains("'error params!'"));
    }

    @Test
    public void printTextSendsTheValuesInGbkWithoutContentsCommas() throws Exception {
        init("{}", true);
        connect("00:11:22:33:44:55");
        plugin.printText(new String[] {"{\"content\":\"商品,单价\",\"tail\":\"谢谢\"}"});
        idle();
        assertArrayEquals("商品单价谢谢".getBytes("GBK"), printed());
        assertEquals(js(JsConst.CALLBACK_PRINT, "{\"resultCode\":1,\"name\":\"print\"}"), last());
    }

    @Test
    public void printTextUsesInitsCharFormat() throws Exception {
        init("{\"charFormat\":\"UTF-8\"}", true);
        connect("00:11:22:33:44:55");
        plugin.printText(new String[] {"{\"content\":\"商品\"}"});
        assertArrayEquals("商品".getBytes("UTF-8"), printed());
    }

    @Test
    public void printCodeSendsTheCode128Command() throws Exception {
        init("{}", true);
        connect("00:11:22:33:44:55");
        plugin.printCode(new String[] {"6901234567892"});
        idle();
        // GS k 73, n = 15, "{B" + the code, line feed
        assertArrayEquals("\u001DkI\u000F{B6901234567892\n".getBytes("US-ASCII"), printed());
        assertEquals(js(JsConst.CALLBACK_PRINT, "{\"resultCode\":1,\"name\":\"print\"}"), last());
    }
}
