/*
 * Runs in the background to own the Bluetooth link: it starts scans, opens or closes one
 * connection thread to a device, and writes commands to it. Connection events and device data
 * arrive as Messages on ServiceHandler, which unpacks them by their what code and calls the static
 * DeviceCallback or BluetoothStateListener, so these callbacks run on the handler's looper thread.
 * The connection thread and both listeners are static, shared by all instances and reachable from
 * the static send and setter methods. Callers get the instance through LocalBinder. onCreate
 * registers the scan receiver, and onDestroy tears everything down.
 */
package com.lorvovo.btx6library.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorvovo.btx6library.callback.BluetoothStateListener;
import com.lorvovo.btx6library.callback.DeviceCallback;
import com.lorvovo.btx6library.callback.DiscoveryListener;
import com.lorvovo.btx6library.io.AppState;
import com.lorvovo.btx6library.protocol.ConnectionThread;
import com.lorvovo.btx6library.protocol.DeviceInfo;

public class BTService extends Service{

    /**
     * backgroud service 에 들어가야할 주체
     * 1. BroadcastReceiver        - 블루투스 스캔 결과 받아오기
     * 2. DeviceCallback          - 기기와 연결후 기기에서 받아오는 데이터에 대한 callback listener
     * 3. BluetoothStateListener  - 기기의 연결상태에 대한 callback listener
     * 4. ConnectionThread        - 기기와 연결을 담당함
     * */

    private BlueBroadcastReceive receiver;                    // 블루투스 스캔 결과 리시버
    /**
     * Static so that send can write without an instance; at most one live thread is kept, because
     * connect refuses to start another while one is alive.
     */
    private static ConnectionThread connectionThread;         // 실질적으로 디바이스와 연결하는 스레드
    private final BluetoothAdapter adapter;                   // 블루투스 스캔관련한 주체
    private LocalBinder binder = new LocalBinder();           // 서비스와 컴포넌트의 연결관계
    private static DeviceCallback dataCallback;               // 디바이스로부터 받은 데이터에 대한 callback
    private static BluetoothStateListener stateListener;      // 블루투스 연결상태와 관련한 callback
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the service;
     * every callback in handleMessage is delivered on that thread.
     */
    public ServiceHandler handler;                            // 블루투스로부터 데이터를 받거나, 어떤 이벤트가 발생한 후의 상호작용을 담당

    public BTService() {
        receiver = new BlueBroadcastReceive();
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = new ServiceHandler(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only device-found and discovery-finished broadcasts reach the receiver; the start of a
        // scan is reported directly by startDiscovery.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    /**
     * 현재 기기와 연결상태를 체크해주는 함수
     *
     * @return 블루투스가 연결되어있음 true, 블루투스가 연결되어있지 않으면 false */
    public boolean isConnected() {
        // All three must hold; a thread that is alive but has the AppState running flag off counts
        // as not connected.
        return connectionThread != null && connectionThread.isAlive() &&
                AppState.running;
    }

    /**
     * 현재 연결된 디바이스를 반환하는 함수
     *
     * @return 연결된 디바이스 객체를 반환함. 별도의 기기와의 연결이 없으면 null 값을 반환함
     * */
    public BluetoothDevice getConnectedDevice() {
        // Returns null whenever isConnected is false, even when a connection thread exists.
        if (isConnected()) {
            return connectionThread.getDevice();
        }
        return null;
    }

    /**
     * 디바이스와 연결하는 함수
     * 1. 연결 스레드에 디바이스 주소값을 전달하여 연결한다.
     * 2. MAC 이 잘못되었을 경우 Callback 을 호출한다.
     *
     * @param address 기기의 맥주소
     * */
    public void connect(String address){
        // Does nothing while connecting or connected, so a second call cannot replace the running
        // thread.
        if (connectionThread != null && connectionThread.isAlive()) {
            return;
        }
        // The null check comes after the alive check, so a null address is silently ignored while
        // a thread is running.
        if (address == null)
            throw new NullPointerException("connect()'s parameters cannot be null.");
        // A malformed address goes to the state listener, if one is set, and no thread is started.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            if (stateListener != null) {
                stateListener.onInvalidAddress(address);
            }
            return;
        }
        // Posted rather than called directly, so onConnecting runs later on the handler thread,
        // after connect has returned; arg1 1 means connecting.
        handler.obtainMessage(14, 1, 0).sendToTarget();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The static field is replaced before start, so isConnected and send see the new thread at
        // once.
        connectionThread = new ConnectionThread(this, device, adapter);
        connectionThread.start();
    }

    /**
     * 디바이스 연결을 끊기위한 함수 */
    public void disconnect() {
        // A connect still in progress is stopped too.
        if (connectionThread == null || !connectionThread.isAlive()) {
            return;
        }
        // The field is cleared right after cancel so that a following connect does not find the
        // old thread; the disconnected event (arg1 3) is queued, not called.
        connectionThread.cancel();
        connectionThread = null;
        handler.obtainMessage(14, 3, 0).sendToTarget();
    }

    /**
     * bluetooth device 에 command 를 보내기 위한 함수
     *
     * @param bytes 보낼 명령 바이트 */
    public static void send(byte[] bytes) {
        // Without a thread, or with the running flag off, the bytes are dropped and only logged;
        // nothing is kept for a later send.
        if (connectionThread != null && AppState.running) {
            connectionThread.write(bytes);
        } else {
            Log.e("BTService", "Warning: The bluetooth device is not connected.Send command failure.");
        }
    }

    /**
     * 블루투스 스캔을 시작하는 함수__service 에서 bluetoothadapter 의 discovery 를 활용함 */
    public void startDiscovery(DiscoveryListener listener) {
        // The checks run in this order. Each one reports to the listener and returns without
        // attaching it, so that listener gets no found or finished events.
        if (adapter == null){
            listener.onNoAdapter();
            return;
        }
        if (!adapter.isEnabled()) {
            listener.onAdapterDisabled(adapter);
            return;
        }
        if (adapter.isDiscovering()) {
            listener.onAlreadyDiscovering();
            return;
        }
        // The listener is attached before the scan starts and onDiscoveryStarted fires before the
        // adapter call. It stays attached after the scan ends, until it is replaced or cleared.
        bindDiscoveryListener(listener);
        listener.onDiscoveryStarted();
        adapter.startDiscovery();
    }

    /**
     * 블루투스 스캔 종료__service 에서 canceldiscovery 를 활용함 */
    public void stopDiscovery() {
        // Does nothing without an adapter or when no scan is running.
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    private void bindDiscoveryListener(DiscoveryListener listener) {
        receiver.setListener(listener);
    }

    /**
     * Static, so a callback set here stays in place across service instances until clearListeners
     * runs in onDestroy.
     */
    public static void setDataCallback(DeviceCallback dataCallback) {
        BTService.dataCallback = dataCallback;
    }

    public static void setStateListener(BluetoothStateListener stateListener) {
        BTService.stateListener = stateListener;
    }

    private void clearListeners() {
        dataCallback = null;
        stateListener = null;
    }

    // 16진수 전압 값(0.01V 단위)을 6.80V~8.40V 로 제한하고 백분율로 환산
    private void showVoltage(String input){
        // Parsed as base 16, so any non-hex text throws NumberFormatException; the handler deals
        // with "Low" before calling this. Example: "2EE" is 750, and 100 - (840-750)*100/160 =
        // 43.75, which truncates to 43%.
        double battery = Integer.parseInt(input, 16);
        // Readings above 8.40V show 100% and readings below 6.80V show 0%. For example, "3E8"
        // (1000) is clamped to 840 and gives "8.4V" and "100%".
        if (battery > 840) battery = 840;
        else if (battery < 680) battery = 680;

        int percent = (int) (100.0 - (840 - battery) * 100.0 / (840 - 680));

        // The voltage text is the double divided by 100, so 750 prints as "7.5V", not "7.50V".
        // dataCallback is not checked here; the only caller checks it first.
        dataCallback.onBatteryStatus(true, battery / 100 + "V", percent + "%");
    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no scan broadcast arrives during teardown.
        unregisterReceiver(receiver);
        // disconnect queues a disconnected message, but clearListeners and
        // removeCallbacksAndMessages then drop it, so no listener hears a disconnect during
        // shutdown.
        disconnect();
        clearListeners();
        if (receiver != null) {
            receiver.clearListener();
            receiver = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    // you can get the instance of your background service by this Binder sub-class in the following method
    class LocalBinder extends Binder {

        /**
         * Returns the running instance itself; BTServiceConnection gets it by casting the binder,
         * which only works inside the same process.
         */
        BTService getService() {
            // 서비스와 액티비티 혹은 fragment 를 이어주는 역할
            return BTService.this;
        }
    }

    /**
     * Static nested class that holds the service explicitly; it reads the static listeners of
     * BTService and posts follow-up messages to service.handler.
     */
    public static class ServiceHandler extends Handler {

        private BTService service;

        private ServiceHandler(BTService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes without a case, such as 13, are ignored. In the switch and power cases,
            // msg.obj must be a Byte, and 0 maps to true while any other value maps to false.
            switch (msg.what) {
                case 1:                                                         // 전원 상태
                    if (dataCallback != null) {
                        // Power on (0) also posts a what 11 message with 0, so onBatteryLevel(0)
                        // follows the power callback.
                        byte powerState = (byte) msg.obj;
                        if (powerState == 0) {
                            dataCallback.onPowerChanged(true);
                            service.handler.obtainMessage(11, 0).sendToTarget();
                        } else {
                            dataCallback.onPowerChanged(false);
                        }
                    }
                    break;
                case 2:                                                         // 디바이스 정보
                    if (dataCallback != null) {
                        // DeviceInfo's static values are read when the message is handled, not
                        // when it was sent.
                        dataCallback.onDeviceInfo(
                                DeviceInfo.firstValue,
                                DeviceInfo.secondValue,
                                DeviceInfo.thirdValue);
                        // After device info, the count from DeviceInfo follows as a
                        // separate what 11 message.
                        service.handler.obtainMessage(
                                11,
                                DeviceInfo.getCounter()).sendToTarget();
                    }
                    break;
                case 3:                                                         // 스위치(1)
                    if (dataCallback != null) {
                        byte one = (byte) msg.obj;
                        if (one == 0) {
                            dataCallback.onSwitchOneChanged(true);
                        } else {
                            dataCallback.onSwitchOneChanged(false);
                        }
                    }
                    break;
                case 4:
                    if (dataCallback != null) {
                        // msg.obj must be a Boolean here.
                        boolean locked = (boolean) msg.obj;
                        dataCallback.onSyncChanged(locked);
                        if (locked) {
                            // The count is sent again only when locked turns true.
                            service.handler.obtainMessage(11, DeviceInfo.getCounter()).sendToTarget();
                        }
                    }
                    break;
                case 5:                                                         // 스위치(3)
                    if (dataCallback != null) {
                        byte three = (byte) msg.obj;
                        if (three == 0)
                            dataCallback.onSwitchThreeChanged(true);
                        else
                            dataCallback.onSwitchThreeChanged(false);
                    }
                    break;

                case 6:                                                         // 스위치(4)
                    if (dataCallback != null) {
                        byte four = (byte) msg.obj;
                        if (four == 0)
                            dataCallback.onSwitchFourChanged(true);
                        else
                            dataCallback.onSwitchFourChanged(false);
                    }
                    break;

                case 7:                                                         // 스위치(5)
                    if (dataCallback != null) {
                        byte five = (byte) msg.obj;
                        if (five == 0)
                            dataCallback.onSwitchFiveChanged(true);
                        else
                            dataCallback.onSwitchFiveChanged(false);
                    }
                    break;
                case 8:                                                         // 스위치(6)
                    if (dataCallback != null) {
                        byte six = (byte) msg.obj;
                        if (six == 0)
                            dataCallback.onSwitchSixChanged(true);
                        else
                            dataCallback.onSwitchSixChanged(false);
                    }
                    break;
                case 9:                                                         // 전압 값
                    // The string is read before the listener check. "Low" reports not-normal with
                    // "Low" in both text fields; anything else is parsed as a hex voltage.
                    String input = (String) msg.obj;
                    if (dataCallback != null) {
                        if ("Low".equals(input)) {
                            dataCallback.onBatteryStatus(false,"Low" , "Low");
                        }else{
                            service.showVoltage(input);
                        }
                    }
                    break;
                case 10:                                                        // 세션 해제
                    if (dataCallback != null) {
                        dataCallback.onSessionReset();
                    }
                    break;
                case 11:                                                        // 배터리 잔량
                    if (dataCallback != null) {
                        // msg.obj must be an Integer. This case is the only path to onBatteryLevel
                        // and is also fed by cases 1, 2 and 4.
                        int percent = (int) msg.obj;
                        dataCallback.onBatteryLevel(percent);
                    }
                    break;
                case 12:                                                        // 업데이트 요청
                    if (dataCallback != null) {
                        dataCallback.onUpdateRequested();
                    }
                    break;
                case 14:                                                        // 연결 상태
                    // arg1 picks the event: 1 connecting, 2 connected with the device in obj, 3
                    // disconnected, 4 failed. Other values do nothing, and with no listener set
                    // the event is lost.
                    if (stateListener != null) {
                        if (msg.arg1 == 1) {
                            stateListener.onConnecting();
                        }
                        if (msg.arg1 == 2) {
                            // msg.obj 로 디바이스 정보 업데이트
                            BluetoothDevice device = (BluetoothDevice) msg.obj;
                            stateListener.onConnected(device);
                        }
                        if (msg.arg1 == 3) {
                            stateListener.onDisconnected();
                        }
                        if (msg.arg1 == 4) {
                            stateListener.onConnectionFailed();
                        }
                    }
                    break;
                case 20:
                    String rs = (String) msg.obj;
                    if(dataCallback != null){
                        dataCallback.onTextReceived(rs);
                    }
                    break;
                case 21:
                    String id = (String) msg.obj;
                    if (dataCallback != null) {
                        dataCallback.onIdReceived(id);
                    }
                    break;
                case 22:
                    if (dataCallback != null){
                        // The state code comes from arg1, not from obj.
                        int code = msg.arg1;
                        dataCallback.onStateChanged(code);
                    }
                    break;

            }
        }
    }
}
