/* Stand-in for the HR base platform's HRMServiceResult: a result. */
package kd.hr.hbp.common.mservice;

import kd.hr.hbp.common.api.HrApiResponse;

public class HRMServiceResult extends HrApiResponse {

    private HRMServiceResult(boolean success, String message, Object data) {
        super(success, message, data);
    }

    public static HRMServiceResult success(Object data) {
        return new HRMServiceResult(true, null, data);
    }

    public static HRMServiceResult fail(String message) {
        return new HRMServiceResult(false, message, null);
    }
}
