/*
 * Drives OTAToolsActivity end to end under Robolectric, with real files in an otaupdate folder and
 * Robolectric's Bluetooth stack. Helpers read the file list back as text, tap and long-press rows,
 * and press the upload button. connectVehicle, linkUp and recordPackets build, in that order, a
 * system-level connection, the app's GATT link with one writable characteristic, and a spy on
 * acknowledged writes. The tests cover listing, selection and deletion, a refresh on return, the
 * checks before an upload, a full 310-byte transfer, and an upload cut short by a link drop.
 */
package com.jaltato.tenglingcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.jaltato.tenglingcar.activitys.OTAToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OTAToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private ActivityController<OTAToolsActivity> controller;
    private OTAToolsActivity activity;

    @Before
    public void makeFolder() {
        // The folder sits in the parent of the external cache dir; mkdirs does nothing when it
        // already exists.
        folder = new File(app.getExternalCacheDir().getParent(), "otaupdate");
        folder.mkdirs();
    }

    private File file(String name, int size) throws Exception {
        File file = new File(folder, name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating pattern, so a shifted or reordered packet changes the joined bytes.
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    private void start() {
        controller = Robolectric.buildActivity(OTAToolsActivity.class).setup();
        activity = controller.get();
        // setup leaves fragment and list work posted; draining the looper makes the rows exist
        // before a test reads them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    /** The rows' names, each with * when its icon shows it selected. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // getCreatedFromResId tells which mipmap the icon came from, so selection is read from
            // the picture rather than from adapter state.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.file_img)).getDrawable()).getCreatedFromResId();
            out.append(((TextView) row.findViewById(R.id.file_name)).getText()).append(icon == R.mipmap.icon_xuanzhong ? "*" : "").append(' ');
        }
        return out.toString().trim();
    }

    private int position(String name) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (((TextView) list().getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private void tap(String name) {
        int i = position(name);
        // performItemClick goes through the list's click listener as a real tap would; the id
        // passed is the position.
        list().performItemClick(list().getChildAt(i), i, i);
        idle();
    }

    private void longPress(String name) {
        int i = position(name);
        // No idle here: the dialog is already showing on return, and the tests press one of its
        // buttons next.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(i), i, i);
    }

    private void upload() {
        activity.findViewById(R.id.up_date_btn).performClick();
        idle();
    }

    @Test
    public void listsSelectsAndDeletesFiles() throws Exception {
        File a = file("a.ufw", 1);
        file("b.ufw", 1);
        file("notes.txt", 1);
        start();
        // Names are listed in descending order: n, then b, then a.
        assertEquals("notes.txt b.ufw a.ufw", rows());
        assertEquals("当前设备: 未连接 ", text(R.id.device));

        tap("b.ufw");
        assertEquals("notes.txt b.ufw* a.ufw", rows());

        longPress("a.ufw");
        // Cancel has to leave both the file and the selection untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        idle();
        assertTrue(a.exists());
        assertEquals("notes.txt b.ufw* a.ufw", rows());

        longPress("a.ufw");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertFalse(a.exists());
        // The deleted row disappears while the selection on b.ufw survives.
        assertEquals("notes.txt b.ufw*", rows());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileAddedInTheBackgroundIsListedOnReturn() throws Exception {
        file("a.ufw", 1);
        start();
        // c.ufw is written while the screen is stopped, so it can only show up if the return
        // through onRestart lists the folder again.
        controller.pause().stop();
        file("c.ufw", 1);
        controller.restart().start().resume();
        idle();
        // c sorts above a in the descending list.
        assertEquals("c.ufw a.ufw", rows());
    }

    @Test
    public void uploadWithoutLinkIsRefused() throws Exception {
        file("a.ufw", 1);
        start();
        tap("a.ufw");
        // The system knows no connected vehicle here, so the upload is turned away before any GATT
        // link is opened.
        upload();
        assertEquals("蓝牙未连接请先连接蓝牙", ShadowToast.getTextOfLatestToast());
    }

    /** The vehicle, connected at the system's level, named TL-M3. */
    private BluetoothDevice connectVehicle() {
        // getRemoteDevice needs an address in the colon-separated hex format, or it throws.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("TL-M3");
        // Registers the device as connected for GATT in the BluetoothManager, which is what
        // BleCTools.isConnected asks while it holds no link.
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        return device;
    }

    /** The vehicle's side of the app's GATT link: up, with one writable characteristic. */
    private BluetoothGatt linkUp(BluetoothDevice device) {
        // The first gatt the app opened on this device, through BleCTools.initialize.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Added before the connection change, so the service is in place when the app's
        // discoverServices runs after the CONNECTED callback.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Drains the posted connection and discovery callbacks, so writeCharacteristic is set by
        // the time this returns.
        idle();
        return gatt;
    }

    /** Records each packet that the vehicle acknowledges. */
    private List<byte[]> recordPackets(BluetoothGatt gatt) {
        List<byte[]> packets = new ArrayList<>();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        // Swaps in a wrapper that records, then forwards; only write and connection events are
        // forwarded, as discovery is already done.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The latest written bytes are the packet being acknowledged, since each packet is
                // written only after the previous ack.
                packets.add(shadow.getLatestWrittenBytes());
                appCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }
        });
        return packets;
    }

    @Test
    public void uploadChecksThenSendsTheFirmware() throws Exception {
        BluetoothDevice device = connectVehicle();
        File firmware = file("fw.ufw", 310);
        file("OLD.UFW", 1);
        File gone = file("gone.ufw", 1);
        start();
        // The device line names the system-connected vehicle; no app link exists yet, so the state
        // line reads just 已连接.
        assertEquals("当前设备:  TL-M3", text(R.id.device));
        assertEquals("已连接", text(R.id.state));

        // Each refusal leaves its own toast: no selection, then a name whose extension differs in
        // case, then a file deleted after it was selected.
        upload();
        assertEquals("请选择升级文件", ShadowToast.getTextOfLatestToast());
        tap("OLD.UFW");
        upload();
        assertEquals("请选择正确的OTA升级文件", ShadowToast.getTextOfLatestToast());
        tap("gone.ufw");
        gone.delete();
        upload();
        assertEquals("当前文件不存在:" + gone.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        tap("fw.ufw");
        upload();
        // With no app link yet, the first valid request only opens one, shown by 初始化中...
        assertEquals("初始化中...", ShadowToast.getTextOfLatestToast());
        // A second press while the link is still being set up must not open another gatt, hence
        // the count of 1.
        upload();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        BluetoothGatt gatt = linkUp(device);
        assertEquals("已连接，可升级", text(R.id.state));

        List<byte[]> packets = recordPackets(gatt);
        // Each write is acknowledged as it happens, with the app's handling posted, and upload()
        // drains the looper, so the whole chain runs inside this call.
        upload();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            // Every packet but the last is exactly 20 bytes: 310 bytes make 15 full packets and
            // one of 10.
            assertTrue(packet.length == 20 || packet == packets.get(packets.size() - 1));
            joined.write(packet);
        }
        // Joined in order, the packets have to rebuild the file byte for byte.
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), joined.toByteArray());
        assertEquals("升级完成", text(R.id.state));
    }

    @Test
    public void linkDropStopsTheUpload() throws Exception {
        BluetoothDevice device = connectVehicle();
        file("fw.ufw", 100);
        start();
        tap("fw.ufw");
        upload();
        BluetoothGatt gatt = linkUp(device);
        List<byte[]> packets = recordPackets(gatt);
        // A click without idle sends only the first packet; its ack is posted but not yet handled.
        activity.findViewById(R.id.up_date_btn).performClick();
        assertEquals(1, packets.size());
        // Handles that one ack: otaSent is 20 of 100, so progress is 20*100/100 = 20, and the
        // second packet goes out with its ack queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("升级中 20%", text(R.id.state));

        // The queued ack for packet 2 still runs first and sends packet 3; the disconnect then
        // closes the link, so the ack for packet 3 meets a gatt that no longer matches and is
        // dropped.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // So at most three of the five packets in the 100-byte file are sent.
        assertTrue(packets.size() < 5);
        // The system still lists the vehicle as connected, so with the app's link closed
        // isConnected reports connected, not initialized, and progress is back at -1.
        assertEquals("已连接", text(R.id.state));
    }
}
