/* Stand-in for the HR base platform's HrApiResponse: a result. */
package kd.hr.hbp.common.api;

public class HrApiResponse {
    private final boolean success;
    private final String message;
    private final Object data;

    protected HrApiResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static HrApiResponse success(Object data) {
        return new HrApiResponse(true, null, data);
    }

    public static HrApiResponse fail(String message) {
        return new HrApiResponse(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
