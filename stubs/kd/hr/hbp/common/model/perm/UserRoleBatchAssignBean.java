/* Stand-in for the HR base platform's UserRoleBatchAssignBean: one role assignment. */
package kd.hr.hbp.common.model.perm;

import java.util.Date;
import java.util.Map;

public class UserRoleBatchAssignBean {
    private final Long userId;
    private final String roleNumber;
    private final Date effectiveStartDate;
    private final Date effectiveEndDate;
    private final Map<Long, UserBucaPermDataParam> categoryDataMap;
    private final Long dataPermGroupId;

    public UserRoleBatchAssignBean(Long userId, String roleNumber, Date effectiveStartDate, Date effectiveEndDate,
                                   Map<Long, UserBucaPermDataParam> categoryDataMap, Long dataPermGroupId) {
        this.userId = userId;
        this.roleNumber = roleNumber;
        this.effectiveStartDate = effectiveStartDate;
        this.effectiveEndDate = effectiveEndDate;
        this.categoryDataMap = categoryDataMap;
        this.dataPermGroupId = dataPermGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public Date getEffectiveStartDate() {
        return effectiveStartDate;
    }

    public Date getEffectiveEndDate() {
        return effectiveEndDate;
    }

    public Map<Long, UserBucaPermDataParam> getCategoryDataMap() {
        return categoryDataMap;
    }

    public Long getDataPermGroupId() {
        return dataPermGroupId;
    }
}
