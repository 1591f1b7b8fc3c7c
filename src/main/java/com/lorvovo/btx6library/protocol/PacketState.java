package com.lorvovo.btx6library.protocol;

/**
 * PacketState.java
 * 组包状态标识符
 *
 */
    enum PacketState { PacketState_Invaile, PacketState_Dealling }
