/*
 * Declares the scheme-strategy service: it enables and disables strategies, updates strategy data
 * when organisations are added or changed, and resolves the HR business unit (管理单元) for an
 * operating organisation, employee and business type. Each resolver has an extension form with the
 * same logic, whose extra parameters come in a Map<String, Object>. Org-to-business-type requests
 * share the shape Map<Long, Set<Long>>, and write operations return HRMServiceResult.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Several resolvers take a Long flag for HR use (hrPara, bForHR) rather than a boolean, while the
 * ForExt org variant passes bForHR as a boolean inside its params map.
 */
public interface IHRCSStrategyService {

    /**
     * 启用方案策略
     *
     * @param strategyIds
     * @return
     */
    HRMServiceResult enableStrategy(List<Long> strategyIds);

    /**
     * 禁用方案策略
     *
     * @param strategyIds
     * @return
     */
    HRMServiceResult disableStrategy(List<Long> strategyIds);

    /**
     * 组织变更后，同步方案策略数据（通过主数据中公司为班子的组织）
     *
     * @param dyList
     * @return
     */
    @Deprecated
    HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> dyList);

    /**
     * 获取管理单元
     *
     * @param empOrgId 操作组织
     * @param bizType  业务类型
     * @param empId    员工id
     * @param hrPara   是否hr打开
     * @return
     */
    Map<String, Object> getHrbuFromManageEmpStrategy(Long empOrgId, Long bizType, Long empId, Long hrPara);
    /**
     * （扩展属性）获取管理单元,供扩展调用，逻辑等同getHrbuFromManageEmpStrategy
     *
     * @param empOrgId 操作组织
     * @param bForHR 是否hr打开
     * @param params:
     *    "empId"： 员工id null可
     *    "bizType"： 业务类型 null会取默认参数
     * @return Map<"empHrbu", 人事业务单元Id>
     */
    Map<String, Object> getHRBUFromManageEmpStrategyForExt(Long empOrgId, Long bForHR, Map<String, Object> params);
    /**
     * 根据动作操作组织和业务类型获取管理单元
     *
     * @param operOrgId
     * @param bizTypeId
     * @return
     */
    Map<String, Object> getHRBUFromManageOrgStrategy(Long operOrgId, Long bizTypeId);

    /**
     * （扩展属性）根据动作操作组织和业务类型获取管理单元,供扩展调用，逻辑等同getHRBUFromManageOrgStrategy；
     * 若管理单元启用的组织策略方式，且存在设置管控范围和排除范围，且存在多筛组织，是以操作组织为基准的下级部门级+主数据为是,返回结果中mulOrgs为多筛组织数组
     * @param operOrgId 动作操作组织
     * @param bizTypeId 业务类型id、number均可
     * @param params
             *    "bForHR"： false：非hr调用，true：hr调用
     *         "outParams"： Map<String, Object>组织信息（管控、排除等）， 以operOrgId为基准取管理单元：key-操作组织,value-{"baseOrg":基准组织,
     *            [如果存在排除范围]"excRangeOrgs":排除范围组织,[如果存在管控范围]"ctrlRangeOrgs":管控范围的组织}：
     *            value 中：如果存在管控和排除，则返回管理单元；否则只返回对应属性; 可key不存在operOrgId的数据，提高性能
     *         "thisOnly"：boolean true-仅通过本次传递的outParams来获取组织管理单元信息[包括人事策略管理单元]，false：未获取到传递的管理单元信息，则再获取后台管理单元数据
     * @return Map<"manageHrbu", 人事业务单元Id>
     */
    Map<String, Object> getHRBUFromManageOrgStrategyForExt(Long operOrgId, Long bizTypeId, Map<String, Object> params);

    /**
     * 新增组织，关联的方案策略数据
     *
     * @param dyList
     * @return
     */
    HRMServiceResult addStrategyByNewOrg(List<DynamicObject> dyList);

    /**
     * 管理员身份界面，处理单据范围内员工的方案策略明细数据
     *
     * @param operOrgId
     * @param adminOrgId
     * @return
     */
    @Deprecated
    HRMServiceResult handleAdminOrgStrategyEntry(Long operOrgId, Long adminOrgId);

    /**
     * 提供按照组织批量管理方案策略的接口
     *
     * @param lstParam
     * @return
     */
    HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> lstParam);
    /**
     * 取配置维护管理单元策略的组织（仅限部门级）
     *
     * @param orgAndBizTypes
     * @return
     */
    List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>>orgAndBizTypes,Long hrbu);
    /**
     * 取配置维护管理单元策略的组织（仅限部门级）(扩展)
     *
     * @param orgAndBizTypes 部门组织为key, 值为业务类型bid集合
     * @param hrbu 人事业务单元
     * @param otherParams:
     *          "skipTEK":boolean，false或null-用管理单元缓存（取上一次缓存数据，若无则计算并更新至缓存）；
     *                  true：不使用缓存，且更新缓存
     *          "cardIds": null-取所有单据，不为空，则取分配到此人事业务单元的单据
     * @return List<Map<key-管理组织,value-key-管理单元Id,value-管理组织Id>>
     */
    List<Map<String, Long>> getHRBUByBusinessTypeForExt(Map<Long, Set<Long>>orgAndBizTypes,Long hrbu,Map<String, Object>otherParams);

    /**
     * Takes the same org-to-business-type map as getHrBuByBusinessType but no hrbu argument, and
     * returns a map of the same Map<Long, Set<Long>> shape.
     */
    Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>>orgAndBizTypes);
}
