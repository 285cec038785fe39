/*
 * Holds result code constants; SUCCESS is 0, matching an unset int field.
 */
package cc.quicklogin.sdk.open;

public class ResultCode {
    public static final int SUCCESS = 0;
}
