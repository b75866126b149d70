/*
 * Holds the outcome of one API request: a status, a result object, an optional file and an integer
 * code, each set and read through protected accessors. The result getter turns a null result into
 * an empty string and keeps it.
 */
package tech.brisavik.sdk.v5;

import java.io.File;

class ApiResult {
    private ResultStatus state;
    private Object result;
    private File file;
    private int resultCode;

    protected Object getResult() {
        if (result == null) {
            result = "";
        }
        return result;
    }

    protected int getResultCode() {
        return resultCode;
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    protected void setState(ResultStatus status) {
        state = status;
    }

    protected File getFile() {
        return file;
    }

    protected ResultStatus getState() {
        return state;
    }

    /**
     * The response handlers shown here check for TaskCancelled and RequestFail and treat any other
     * state, Redirect included, as success.
     */
    protected enum ResultStatus {
        RequestSuccess,
        RequestFail,
        TaskCancelled,
        Redirect
    }
}
