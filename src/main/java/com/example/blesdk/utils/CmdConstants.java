/*
 * Byte constants for command building and result checking, plus three brand flavor strings.
 * Several values coincide across groups, e.g. JL_MEASURE_UNIT_KEY and JL_PROTOCOL_FLAG_ACK_ANSWER
 * are both 17, so a value alone does not identify its constant.
 */
package com.example.blesdk.utils;

public class CmdConstants {
    public static final byte JL_BLOODSUGAR_DATA_TRANSFER_KEY = (byte) 16;
    public static final byte JL_BO_DATA_TRANSFER_KEY = (byte) 9;
    public static final byte JL_BP_DATA_TRANSFER_KEY = (byte) 4;
    public static final byte JL_HRV_DATA_TRANSFER_KEY = (byte) 10;
    public static final byte JL_HR_DATA_TRANSFER_KEY = (byte) 3;
    /**
     * The four KEY_FLAG values (0, 16, 32, 48) use only bits 4 and 5 of the byte.
     */
    public static final byte JL_KEY_FLAG_A_AB = (byte) 32;
    public static final byte JL_KEY_FLAG_D_DB = (byte) 48;
    public static final byte JL_KEY_FLAG_R_RB = (byte) 16;
    public static final byte JL_KEY_FLAG_W_WB = (byte) 0;
    /**
     * As an unsigned byte, -17 is 0xEF; JL_TEMP_UNIT_ID, -18, is 0xEE.
     */
    public static final byte JL_MEASURE_UNIT_ID = (byte) -17;
    public static final byte JL_MEASURE_UNIT_KEY = (byte) 17;
    public static final byte JL_PRESSURE_DATA_TRANSFER_KEY = (byte) 13;
    public static final byte JL_PROTOCOL_FLAG = (byte) 1;
    /**
     * ACK (0x11) and NACK (0x31) differ only in bit 5.
     */
    public static final byte JL_PROTOCOL_FLAG_ACK_ANSWER = (byte) 17;
    public static final byte JL_PROTOCOL_FLAG_NACK_ANSWER = (byte) 49;
    public static final byte JL_SET_CMD = (byte) 2;
    public static final byte JL_STEP_TARGET_KEY = (byte) 7;
    public static final byte JL_TEMP_DATA_TRANSFER_KEY = (byte) 8;
    public static final byte JL_TEMP_UNIT_ID = (byte) -18;
    public static final byte JL_TEMP_UNIT_KEY = (byte) 29;
    /**
     * Result codes run from 0 to 3, with 0 meaning success.
     */
    public static final byte RESULT_FAIL = (byte) 1;
    public static final byte RESULT_MESSAGE_ERROR = (byte) 2;
    public static final byte RESULT_NOT_SUPPORT = (byte) 3;
    public static final byte RESULT_SUCCESS = (byte) 0;
    public static final String flavorBrandBrfit = "brfit";
    public static final String flavorBrandSeltavik = "seltavik";
    public static final String flavorBrandYuanfit = "yuanfit";
}
