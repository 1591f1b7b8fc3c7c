package com.lorvovo.btx6library.protocol;

/**
 * ConvertState.java
 * 转移状态标识符
 *
 */

    enum ConvertState {
        /**
         * Set after an AA in the body; the next byte is then decoded.
         */
        Convert_Invalid,
        Convert_Valid
    }
