/*
 * Declares test entry points that mirror the role methods of IHRCSPermManageService but take raw
 * Map values instead of typed beans; every method is marked @SdkInternal and @Deprecated.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>Title:IHRCSPermTestService</p>
 * <p>Description:数据权限服务 (测试接口，上线不给二开使用)</p>
 */
public interface IHRCSPermTestService {

    /**
     * categoryDataMap values are raw Map objects where userAssignRole expects
     * UserBucaPermDataParam.
     */
    @SdkInternal
    @Deprecated
    HrApiResponse testUserAssignRole(Long userId, String roleNumber, Date effectiveStartDate, Date effectiveEndDate,
                                     boolean bTransException, Map<Long, Map> categoryDataMap, Long dataPermGroupId);

    /**
     * Each list entry is an untyped Map, standing in for the UserRoleBatchAssignBean or Triple
     * entries of the managed service.
     */
    @SdkInternal
    @Deprecated
    HrApiResponse testBatchUserAssignRole(List<Map> userRoleList);

    @SdkInternal
    @Deprecated
    HrApiResponse testBatchDeleteUserRole(List<Map> userRoleList);

}
