/*
 * Declares the service contract for activity (环节) instances: creating them when a bill is
 * submitted, looking them up, driving their handling (consent, reject, terminate, transfer,
 * assign, revoke, one by one or in batches), and reading activity schemes and their operation
 * records. Each handling method has a deprecated form with no user id and a current form that
 * names the acting user. Many lookups take an entity name plus a QFilter and return DynamicObject
 * rows. Several methods take workflow identifiers, which tie an activity instance to a running
 * workflow.
 */
package kd.hr.hrcs.mservice.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 环节/活动服务
 **/

public interface IHRCSActivityService {

    /**
     * Interface fields are implicitly public static final, so callers can pass these constants
     * wherever a method here takes an entityName string.
     */
    String ENTITYNAME_REC = "hrcs_actassignrec";

    /**
     * Same entity that the Javadoc of getActivityTasksByUser and getLatestActivityTask names as
     * the activity instance.
     */
    String ENTITYNAME_INS = "hrcs_activityins";

    String ENTITYNAME_SCHE = "hrcs_activityscheme";

    /**
     * Comma-separated list of activity-instance field names, including the workflow ids and the
     * scheme number and version. It is one string joined with + at compile time, so each added
     * field needs its own separating comma and no spaces.
     */
    String PROPERTIES_INS = "applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,actthemestr,taskstatus," +
                            "createtime,wfcurtaskid,wfprocessinsid,wfprocessdefinitionid,actscheme," +
                            "schemenumber,schemeversion,activity,handletime,handlers";

    /**
     * 单据提交时，调用 环节/活动服务 生成环节/活动实例。通过该接口，将业务单据与流程绑定。
     *
     * @param applier       单据提交人
     * @param bizBillId     业务单据ID
     * @param bizNum        业务单号
     * @param bizKey        业务单据uuid
     * @param bindBizBillId 绑定的业务单据id
     * @param bindBizNum    绑定的业务单据编号
     * @param bindBizKey    绑定的业务单据uuid
     * @param actThemeStr   主题
     * @param wfInstanceId  流程实例ID
     * @param schemeId      方案ID：若传入活动ID，可为null
     * @param activityId    活动ID
     * @param schemeNumber  方案编码：若传入方案ID，可为null
     * @param schemeVersion 方案版本：若传入方案ID，可为null
     * @param flowProcessInsId 工作流实例ID
     * @param contentId     操作编码ID
     * @return 操作状态信息
     */
    OperationResult generateActivityTask(Long applier, String bizBillId, String bizNum, String bizKey, String bindBizBillId,
                                         String bindBizNum, String bindBizKey, String actThemeStr, Long wfInstanceId,
                                         Long schemeId, Long activityId, String schemeNumber, String schemeVersion, Long flowProcessInsId,
                                         Long[] contentId);

    /**
     * Overload that takes the instance as a prepared DynamicObject instead of the fifteen separate
     * arguments; bindBizContentId plays the role of contentId in the long form.
     */
    OperationResult generateActivityTask(DynamicObject activityIns, Long[] bindBizContentId);

    /**
     * 根据userId获取待当前用户处理的环节/活动实例（hrcs_activityins 页面名称为 环节处理单）
     *
     * @param userId
     * @return
     */
    DynamicObjectCollection getActivityTasksByUser(Long userId);

    /**
     * 通过过滤条件获取环节/活动实例（hrcs_activityins 页面名称为 环节处理单）
     *
     * @param entityName
     * @param filter
     * @return
     */
    DynamicObjectCollection getActivityTasks(String entityName, QFilter filter);

    /**
     * Narrows by business-bill UUID and user instead of a caller-built QFilter; bTransException is
     * passed through to the implementation.
     */
    DynamicObjectCollection getActivityTasks(String entityName, String bizBillUUID,
                                             Long userId, boolean bTransException);

    /**
     * Same as the previous overload plus a taskStatus value, which is one of the fields listed in
     * PROPERTIES_INS.
     */
    DynamicObjectCollection getActivityTasks(String entityName, String bizBillUUID, String taskStatus,
                                             Long userId, boolean bTransException);

    /**
     * 根据业务单据ID，活动方案ID，获取最新的环节实例（hrcs_activityins）
     */
    DynamicObject getLatestActivityTask(Object bizBillId, Long activitySchemeId);

    /**
     * 为环节服务提供转办服务。当活动环节具有多个处理人时，调用转办接口，当其中一个处理人将环节任务转办给另一个处理人时，
     * 正在工作流中的环节任务处理人就变更了，因此，需要调用环节服务，同步更新环节信息。注意，中台不负责工作流节点的转办。
     *
     * @param taskId          任务ID
     * @param transferUser    被转办人ID
     * @param transferComment 转办意见
     */
    Object transferTask(Long taskId, Long transferUser, String transferComment);

    /**
     * 拒绝环节任务，已过期，禁止使用，建议使用带有handlerId的
     *
     * @param taskId  任务ID
     * @param comment 拒绝意见
     * @return 操作状态信息
     */
    @Deprecated
    OperationResult rejectTask(Long taskId, String comment);

    /**
     * 拒绝环节任务
     *
     * @param taskId        任务ID
     * @param handlerId      触发人员ID
     * @param comment       拒绝意见
     * @return 操作状态信息
     */
    OperationResult rejectTask(Long taskId, Long handlerId, String comment);

    /**
     * Same arguments as the three-argument rejectTask plus the onlyDynamic flag.
     */
    OperationResult rejectTask(Long taskId, Long handlerId, String comment, boolean onlyDynamic);

    /**
     * 同意环节任务，已过期，禁止使用，建议使用带有handlerId的
     *
     * @param taskId  任务ID
     * @param comment 同意意见
     * @return 操作状态信息
     */
    @Deprecated
    OperationResult consentTask(Long taskId, String comment);

    /**
     * 同意环节任务
     *
     * @param taskId        任务ID
     * @param handlerId 操作用户
     * @param comment       同意意见
     * @return 操作状态信息
     */
    OperationResult consentTask(Long taskId, Long handlerId, String comment);

    /**
     * 终止环节任务，已过期，禁止使用，建议使用带有handlerId的
     *
     * @param taskId  任务ID
     * @param comment 终止意见
     * @return 操作状态信息
     */
    @Deprecated
    OperationResult terminateTask(Long taskId, String comment);

    /**
     * 终止环节任务
     *
     * @param taskId        任务ID
     * @param handlerId 被终止人ID
     * @param comment       终止意见
     * @return 操作状态信息
     */
    OperationResult terminateTask(Long taskId, Long handlerId, String comment);

    /**
     * 判断当前环节实例中的当前操作人是否是当前操作人
     *
     * @param taskId
     * @return
     */
    boolean isCurrentHandler(Long taskId);

    /**
     * Takes the user to compare explicitly; the one-argument form leaves the choice of user to the
     * implementation.
     */
    boolean isCurrentHandler(Long taskId, Long currUserId);

    /**
     * 根据方案编码、方案版本和业务方查找活动方案
     *
     * @param number   方案编码
     * @param version  方案版本
     * @param bizType  业务方
     */
    DynamicObject getActivitySchemeByNumberAndVersion(String number, String version, String bizType);

    /**
     * 根据业务方和方案ID查找活动方案
     *
     * @param bizType  业务方
     * @param schemeId 方案ID
     */
    DynamicObject getActivitySchemeByID(String bizType, Long schemeId);

    /**
     * 根据方案编码和方案版本查找活动方案(旧共享)
     *
     * @param number 方案编码
     * @param version 方案版本
     */
    DynamicObject getActivitySchemeByNumberAndVersion(String number, String version);

    /**
     * 根据业务方和方案ID查找活动方案(旧共享)
     *
     * @param number 方案BID
     */
    DynamicObject getLatestActivitySchemeByNumber(String number, String bizType);

    /**
     * 根据方案编码查找活动方案(旧共享)
     *
     * @param number 方案编码
     */
    DynamicObject getLatestActivitySchemeByNumber(String number);

    /**
     * 根据方案ID查询活动定义参数（hrcs_domainparams）
     *
     * @param schemeId 方案ID
     */
    List<DynamicObject> getActivitySchemeDomainParams(Long schemeId, Long entryId);

    /**
     * 根据方案ID获取字段映射
     *
     * @param schemeId 方案ID
     * @return
     */
    List<DynamicObject> getActivitySchemeFieldMapping(Long schemeId, Long entryId);

    /**
     * 转派任务
     *
     * @param activityInsId  任务ID
     * @param userIds        被指定人Id
     * @param assignComments 指派意见
     * @return
     */
    OperationResult assignTask(Long activityInsId, List<Long> userIds, String assignComments);

    /**
     * 更新任务绑定的业务单据信息
     *
     * @param taskId        环节实例ID
     * @param bindBizBillId 绑定的业务单据ID
     * @param bindBizNum    绑定的业务单据编号
     */
    void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum);

    /**
     * 根据环节绑定的业务单据ID查询环节方案
     *
     * @param bindBizBillId 环节绑定的业务单据ID
     * @return
     */
    DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId);

    /**
     * Batch forms follow the single-task methods: the deprecated ones carry no user id, and each
     * has a replacement that takes one user id for the whole list.
     */
    @Deprecated
    OperationResult batchConsentTask(List<Long> taskInsIds, String comment);

    /**
     * One userId and one comment apply to every id in taskInsIds.
     */
    OperationResult batchConsentTask(List<Long> taskInsIds, Long userId, String comment);

    @Deprecated
    OperationResult batchRejectTask(List<Long> taskIds, String comments);

    /**
     * The batch reject and terminate methods take their comment as comments, but it is still a
     * single String shared by all tasks.
     */
    OperationResult batchRejectTask(List<Long> taskIds, Long userId, String comments);

    @Deprecated
    OperationResult batchTerminateTask(List<Long> taskIds, String comments);

    OperationResult batchTerminateTask(List<Long> taskIds, Long userId, String comments);

    /**
     * Batch counterpart of assignTask: every task in taskIds receives the same list of user ids.
     */
    OperationResult batchAssignTask(List<Long> taskIds, List<Long> userIds, String comments);

    /**
     * Unlike transferTask, takes no per-task comment or user pair: one target userId covers every
     * task.
     */
    OperationResult batchTransferTask(List<Long> taskIds, Long userId, String comments);

    /**
     * Returns two strings read from the workflow object; getActivitySchemeFromWorkflow returns a
     * map and also takes a creatorId.
     */
    Pair<String, String> getSchemeFromWorkflow(DynamicObject workflow);

    /**
     * The third argument is a String activityNumber, not a numeric id, and stageId is an extra
     * criterion in the lookup.
     */
    DynamicObject getByNumberAndVersionAndActivityId(String number, String version, String activityNumber, Long stageId);

    /**
     * The three record lookups share the insId key; this one returns the rows and
     * getActivityInsOPRecIdsByInsId returns only their ids.
     */
    DynamicObjectCollection getActivityInsOPRecByInsId(Long insId);

    /**
     * Same filter, orderBy and top arguments as getActivityInsOPRecArr; the only difference is the
     * return type, a DynamicObjectCollection here and an array there.
     */
    DynamicObjectCollection getActivityInsOPRecColl(String entityName, QFilter filter, String orderBy, int top);

    DynamicObject[] getActivityInsOPRecArr(String entityName, QFilter filter, String orderBy, int top);

    List<Long> getActivityInsOPRecIdsByInsId(Long insId);

    /**
     * 根据业务单据ID和环节方案编码获取环节实例
     *
     * @param bizBillId
     * @return
     */
    DynamicObject[] getActivityInsByBizBillId(String bizBillId, String schemeNumber);

    /**
     * Single-instance lookup by id; the entity name is chosen by the caller, as in
     * getActivityTasks.
     */
    DynamicObject getActivityInsById(String entityName, Long activityInsId);

    /**
     * Returns a boxed Integer for a workflow node id.
     */
    Integer getFlowParam(Long nodeId);

    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject workflow, String creatorId);

    /**
     * Bills are identified by String ids here, while the other batch methods take Long task ids.
     */
    OperationResult batchRevocation(List<String> billIds, Long userId);

    /**
     * Rejects to a node named by nodeStr, where rejectTask takes no target node; bTransException
     * is passed through as in getActivityTasks.
     */
    OperationResult rejectToNode(Long taskId, Long userId, String comment, String nodeStr, boolean bTransException);

    /**
     * Paired with afterInvoke: both take the instance values as a concrete HashMap, not a Map, and
     * return a DynamicObject.
     */
    DynamicObject beforeInvoke(HashMap<String, Object> activityIns);

    DynamicObject afterInvoke(HashMap<String, Object> activityIns);

    /**
     * Plural form takes a list of notification maps, while sscNotify takes one map despite its
     * parameter name; both return a single result map.
     */
    Map<String, Object> sscNotifies(List<Map<String, Object>> sscNotifyList);

    Map<String, Object> sscNotify(Map<String, Object> sscNotifyList);

    /**
     * Returns a boxed Boolean for the given workflow key.
     */
    Boolean nodeCirculate(String wfKey);
}
