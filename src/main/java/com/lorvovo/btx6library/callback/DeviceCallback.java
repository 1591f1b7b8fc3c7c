package com.lorvovo.btx6library.callback;

/**
 * Device data events, sent on the main thread by BTService.ServiceHandler, and only while a
 * callback is set.
 */
public interface DeviceCallback {

    void onBatteryLevel(int percent);                          // 배터리 잔량 콜백

    void onTextReceived(String hexText);                     // 디바이스에서 받은 값을 처리하는 콜백

    void onIdReceived(String id);                            // 디바이스 아이디 업데이트 콜백

    /**
     * When normal is false, vol and leave are both "Low"; otherwise they look like "7.5V" and
     * "43%".
     */
    void onBatteryStatus(boolean normal, String vol, String leave); // 전압 상태 콜백

    void onStateChanged(int code);                          // 작동 상태 콜백

    void onUpdateRequested();                               // 업데이트 요청 콜백

    /**
     * For each switch callback, pushed is true when the device reports byte 0.
     */
    void onSwitchOneChanged(boolean pushed);                   // 스위치(1) 변경 상태 콜백

    /**
     * powerOn is true when the device reports byte 0.
     */
    void onPowerChanged(boolean powerOn);                  // 전원 변경 상태 콜백

    void onSwitchThreeChanged(boolean pushed);                 // 스위치(3) 변경 상태 콜백

    void onSwitchFourChanged(boolean pushed);                  // 스위치(4) 변경 상태 콜백

    void onSwitchFiveChanged(boolean pushed);                  // 스위치(5) 변경 상태 콜백

    void onSwitchSixChanged(boolean pushed);                   // 스위치(6) 변경 상태 콜백

    void onSessionReset();                                   // 세션 해제 콜백

    void onSyncChanged(boolean locked);

    void onDeviceInfo(String name, String dfu, String serial);  // 디바이스 정보 콜백

}
