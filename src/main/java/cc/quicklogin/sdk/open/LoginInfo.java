/*
 * Carries the outcome of one login attempt as a mutable value object: an int result code, a
 * message, operator and trace identifiers, the mobile number, access and auth codes, an expiry and
 * a timestamp. Every field is public, so the setters and getters are plain pass-throughs, and
 * writing a field directly has the same effect as calling its setter.
 */
package cc.quicklogin.sdk.open;

public class LoginInfo {
    /**
     * A new instance starts at 0, which equals ResultCode.SUCCESS, so an object whose code was
     * never set reads as a success code.
     */
    public int resultCode;
    public String msg;
    public String operatorType;
    public String accessCode;
    public String traceId;
    public String mobile;
    public String authCode;
    public int expiredTime;
    public long timestamp;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numeric ones are not, so a null string
        // prints as 'null' while an unset int prints as 0.
        return "LoginInfo{" +
                "resultCode=" + resultCode +
                ", msg='" + msg + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", traceId='" + traceId + '\'' +
                ", mobile='" + mobile + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime=" + expiredTime +
                ", timestamp=" + timestamp +
                '}';
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setResultCode(int i) {
        this.resultCode = i;

    }

    public void setExpiredTime(int i) {
        this.expiredTime = i;
    }

    public void setAccessCode(String s) {
        this.accessCode = s;
    }

    public void setTimestamp(long l) {
        this.timestamp = l;
    }

    public void setOperatorType(String s) {
        this.operatorType = s;
    }

    public void setMobile(String s) {
        this.mobile = s;
    }


    public void setAuthCode(String s) {
        this.authCode = s;
    }

    // Getter 方法
    public String getOperatorType() {
        return operatorType;
    }


    public String getMsg() {
        return msg;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public int getExpiredTime() {
        return expiredTime;
    }



    public void setMsg(String s) {
        this.msg = s;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setTraceId(String oAuthTraceId) {
        this.traceId = oAuthTraceId;
    }
}
