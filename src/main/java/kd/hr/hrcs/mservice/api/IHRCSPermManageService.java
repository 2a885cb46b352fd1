/*
 * Declares the data-permission service: assigning roles to users and removing them, singly or in
 * batches, and reading entity fields and control dimensions for permission setup. It also manages
 * user permission files (create, extend dates, delete, sync) and the permission cache. Role
 * assignments carry an effective date range and per-category data; batch deletes identify each
 * user-role entry by a Triple of Long, String and Long. Results mostly come back as HrApiResponse,
 * while the cache methods return a plain boolean.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

import org.apache.commons.lang3.tuple.Triple;

/**
 * <p>Title:IHRCSPermManageService</p>
 * <p>Description:数据权限服务</p>
 *
 */
public interface IHRCSPermManageService {


    /**
     * 批量删除用户角色。
     *
     * @param userRoleList 角色用户列表。
     * @return 业务处理结果。
     */
    HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList);

    /**
     * 批量为用户分配角色。
     *
     * @param assignBeanList 用户分配角色.
     * @return 业务处理结果。
     */
    HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignBeanList);


    /**
     * Single-user form of batchUserAssignRole; the role is chosen by its number, access is limited
     * to the given effective start and end dates, and categoryDataMap supplies a
     * UserBucaPermDataParam for each Long key. deleteUserRole undoes this by the same userId and
     * roleNumber pair.
     */
    HrApiResponse userAssignRole(Long userId, String roleNumber, Date effectiveStartDate, Date effectiveEndDate,
                                 boolean bTransException, Map<Long, UserBucaPermDataParam> categoryDataMap, Long dataPermGroupId);

    /**
     * 删除用户角色记录
     *
     * @param userId     用户id
     * @param roleNumber 角色编码
     * @return 业务处理结果
     */
    HrApiResponse deleteUserRole(long userId, String roleNumber);

    /**
     * 根据实体编码获取该实体权限相关字段
     *
     * @param entityNumber
     * @return Map<常用字段编码, 常用字段名称>
     */
    Map<String, String> getEntityProps(String entityNumber);

    /**
     * 根据实体编码所有字段 + 组织类型维度
     *
     * @param entityNumber
     * @return List<常用字段编码, 常用字段名称>
     */
    List<String> getPermConfigFields(String entityNumber);

    /**
     * 为用户同步权限文件
     *
     * @param userIds 用户ID
     * @return 业务处理结果
     */
    HrApiResponse syncPermFiles(List<Long> userIds);

    /**
     * 为某个角色在两个用户之间进行顺延分配。
     *
     * @param sourceUserId 源用户ID。
     * @param targetUserId 目标用户ID。
     * @param sourceDataPermGroupId 源数据权限组ID。
     * @param targetDataPermGroupId 目标数据权限组ID。
     * @param minLimitDate 最小每段权限文件的结束时间。
     * @param maxLimitDate 最大每段权限文件的结束时间。
     * @return 分配结果。
     * targetRoleList的key值表示成功分配的角色ID，value值为该角色的分配结束时间，如果为空则表示无截止时间。
     */
    Map<String, Object> copyUserRole(long sourceUserId, long targetUserId, long sourceDataPermGroupId, long targetDataPermGroupId, Date minLimitDate, Date maxLimitDate);

    /**
     * 根据角色编码获取角色维度数据
     *
     * @param roleNumber
     * @return 角色维度数据。单条数据，数据格式如：
     * {"roleId":"1593892343706200064","roleName":"所有者",
     * "value":[{"ctrlDim":"PersonBiz_Position","value":"所有者","label":"人员业务-岗位"},{"ctrlDim":"OrgBiz","value":"所有组织","label":"组织业务"}]}
     */
    Map<String, Object> getRoleDims(String roleNumber, String entityNumber, String bizModeIds);

    /**
     * 根据实体编码获取所有有效的控制维度
     *
     * @param entityNumber
     * @param bizModeIds 业务模式ID集合
     * @return 获取控制维度数据。多条数据，格式如：[
     * {"label":"流程管理组织","value":"ProcOrgBiz"},
     * {"label":"组织业务","value":"OrgBiz"},
     * ...,
     * {"label":"个人业务","value":"BaseBiz"},
     * {"label":"人员业务-人员","value":"PersonBiz_Person"}]
     */
    List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String bizModeIds);


    /**
     * Returns a two-level map for an entity: the outer key is a String, and each value is a map of
     * String to Object.
     */
    Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber);

    /**
     * 根据模糊查询角色
     *
     * @param roleNumber
     * @param roleName
     * @return 角色数组数据，roleMap中key值为：
     * id;count;permorg;roleType;number;isActive;name;description;sysentityid;roledesc;entitytext;entityid;bizmode;roletype
     */
    HrApiResponse getRoleList(String roleNumber, String roleName, String bizModeIds);

    /**
     * 根据角色编码查询角色维度数据
     *
     * @param roleNumber
     * @return data为角色维度数据。描述某角色在各控制维度下的值
     * 格式如：{"ctrlDim":"PersonBiz_Position","value":"所有者","label":"人员业务-岗位","isOriginal":"false"}
     * items为所有用户在所有者角色下的维度数据
     * 格式如：{
     * "ctrl":[{"orgPath":"供应链管理组织","ctrlDim":"PersonBiz_Position","value":"所有者","orgPathId":"998011842805610496","label":"人员业务-岗位","isOriginal":"false","ctrlId":"998012065300105216"},
     *         {"ctrlId":"998012279671151616","ctrlDim":"ProcOrgBiz","value":"所有流程管理组织","label":"流程管理组织","isOriginal":"false"},
     *         {"ctrlId":"998012279671151616","ctrlDim":"ProcOrgBiz","value":"所有流程管理组织","orgPathId":"998011842805610496","label":"流程管理组织","isOriginal":"false"},
     *         {"ctrlId":"998012223417080832","ctrlDim":"OrgBiz","value":"所有组织","label":"组织业务","isOriginal":"false"}]
     */
    HrApiResponse getRoleDimsByRoleNumber(String roleNumber);

    /**
     * 为用户添加文件
     *
     * @param userId   用户ID
     * @param roleId   角色ID
     * @param fileName 文件名称
     * @return
     */
    HrApiResponse createPermFile(Long userId, Long roleId,LocaleString fileName);

    /**
     * 延期用户权限文件（UniPermFile）
     *
     * @param fileId           权限文件ID
     * @param newEffectiveDate 权限文件新生效日期
     * @param newExpireDate    权限文件新失效日期
     * @return 业务处理结果
     */
    HrApiResponse delayUserRoleByRelatId(Long fileId, Date newEffectiveDate, Date newExpireDate);

    /**
     * 删除权限快照信息
     *
     * @param fileId 权限文件ID
     * @return 业务处理结果
     */
    HrApiResponse deleteUserRoleByRelatId(Long fileId);

    /**
     * 清除所有权限缓存
     *
     * @return 处理结果
     */
    boolean clearAllPermCache();

    /**
     * Works on the same permission cache that clearAllPermCache empties; the list holds entity
     * identifiers as strings and the result is a boolean.
     */
    boolean addNoCtrlPermEntitysToCache(List<String> noCtrlPermEntitys);

    /**
     * Takes its input as raw DynamicObject configs, not as typed beans like the role methods.
     */
    boolean createEntityCtrl(List<DynamicObject> configs);

}
