/*
 * A subclass of SdkErrorCodes that adds no members of its own.
 */
package app.error;

import cc.quicklogin.common.exception.SdkErrorCodes;

public class QuickLoginException extends SdkErrorCodes {
}
