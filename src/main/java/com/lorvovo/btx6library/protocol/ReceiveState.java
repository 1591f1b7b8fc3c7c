package com.lorvovo.btx6library.protocol;

/**
 * ReceiveState.java
 * 状态机标识符
 *
 */
    enum ReceiveState {
        /**
         * The states run in frame order; Error is never kept, because receive() resets straight
         * back to Header_HighByte.
         */
        ReceivePCState_Header_HighByte(0),
        ReceivePCState_Header_LowByte(1),
        ReceivePCState_FrameLen_HighByte(2),
        ReceivePCState_FrameLen_LowByte(3),
        ReceivePCState_DeviceType(4),
        ReceivePCState_CMD_HighByte(5),
        ReceivePCState_CMD_LowByte(6),
        ReceivePCState_Data(7),
        ReceivePCState_CS(8),
        ReceivePCState_End(9),

        ReceivePCState_Error(10);

        private final int value;

        public int getValue() {
            return value;
        }
        ReceiveState(int value) {
            this.value = value;
        }
    }
