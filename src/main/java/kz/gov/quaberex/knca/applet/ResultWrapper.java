package kz.gov.quaberex.knca.applet;

/**
 * Result of a call: the result, a second result and the error code ("NONE" on success, else an
 * AECodes name).
 */
public class ResultWrapper {

    private Object result;
    private Object secondResult;
    private String errorCode;

    public ResultWrapper() {
        this("NONE");
    }

    public ResultWrapper(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getSecondResult() {
        return secondResult;
    }

    public void setSecondResult(Object secondResult) {
        this.secondResult = secondResult;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
