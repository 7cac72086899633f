/*
 * Model for a command response with no content body; it carries the result, error and errors
 * values as strings, alongside the raw result text from the base class.
 */
package jp.co.dorvalio.dacadssdk.models.response;

/**
 * 処理結果用のモデルクラス<br/>
 * Command Result on No Content Response<br/>
 */
public class NoContentResult extends JSONResponse{
    String result;
    String error;
    String errors;

    protected String getResult() {
        return result;
    }

    protected void setResult(String result) {
        this.result = result;
    }

    protected String getError() {
        return error;
    }

    protected void setError(String error) {
        this.error = error;
    }

    protected String getErrors() {
        return errors;
    }

    protected void setErrors(String errors) {
        this.errors = errors;
    }
}
