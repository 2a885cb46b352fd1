/* Stand-in for the HR base platform's UserBucaPermDataParam: a category's data range. */
package kd.hr.hbp.common.model.perm;

import java.util.List;

public class UserBucaPermDataParam {
    private final List<Long> orgIds;
    private final boolean includeSub;

    public UserBucaPermDataParam(List<Long> orgIds, boolean includeSub) {
        this.orgIds = orgIds;
        this.includeSub = includeSub;
    }
}
