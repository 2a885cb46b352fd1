/* Activity instances on the store: made from schemes, handled by their handlers, with operation records. */
package kd.hr.hrcs.mservice;

import java.util.*;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;

import org.apache.commons.lang3.tuple.Pair;

import static kd.hr.hrcs.mservice.Rows.*;

/**
 * Keeps activity instances (task rows) in the store. create resolves a scheme and copies its
 * activity, number, version and handler list onto the instance, then saves it as pending. The
 * query methods then filter pending rows by whether a user appears in that handler list. Consent,
 * reject, terminate and the SSC notifications all go through handle, which closes a row only while
 * it is still pending for the given user, stamps its status and handle time and, unless told
 * otherwise, writes an operation record. Transfer and assign instead rewrite the handler list and
 * record the targets, and the batch wrappers run the single call per id and merge the results.
 */
public class HRCSActivityService implements IHRCSActivityService {
    /**
     * Status written by create; pendingFor, getActivityTasksByUser, batchRevocation and
     * nodeCirculate treat only this value as open, and close replaces it with the operation name
     * such as consent or revoke.
     */
    private static final String PENDING = "pending";

    /**
     * Packs the loose arguments into a row under the store field names and delegates; the workflow
     * instance id goes to wfprocessinsid and schemeId to actscheme, the field create checks first.
     */
    public OperationResult generateActivityTask(Long applier, String bizBillId, String bizNum, String bizKey, String bindBizBillId,
            String bindBizNum, String bindBizKey, String actThemeStr, Long wfInstanceId,
            Long schemeId, Long activityId, String schemeNumber, String schemeVersion, Long flowProcessInsId,
            Long[] contentId) {
        return generateActivityTask(row("applier", applier, "bizbillid", bizBillId, "biznum", bizNum, "bizkey", bizKey,
                "bindbizbillid", bindBizBillId, "bindbiznum", bindBizNum, "bindbizkey", bindBizKey, "actthemestr", actThemeStr,
                "wfprocessinsid", wfInstanceId, "actscheme", schemeId, "activity", activityId, "schemenumber", schemeNumber,
                "schemeversion", schemeVersion, "flowprocessinsid", flowProcessInsId), contentId);
    }

    /**
     * Returns a failed result when no scheme could be resolved, otherwise a success carrying the
     * saved instance's primary key.
     */
    public OperationResult generateActivityTask(DynamicObject activityIns, Long[] bindBizContentId) {
        DynamicObject ins = create(activityIns, bindBizContentId);
        return ins == null ? fail("未找到活动方案") : success(ins.getPkValue());
    }

    /**
     * Fills in the instance from its scheme and saves it; when no scheme matches it returns null
     * and nothing is saved.
     */
    private DynamicObject create(DynamicObject ins, Long[] contentId) {
        // Scheme lookup order: an explicit actscheme id wins, then schemenumber with
        // schemeversion, and only when neither is set the highest version for the given activity;
        // a row with schemenumber and activity but no actscheme therefore goes to the
        // number-and-version lookup.
        DynamicObject scheme = ins.get("actscheme") != null ? getActivitySchemeByID(null, ins.getLong("actscheme"))
                : ins.get("schemenumber") != null
                ? getActivitySchemeByNumberAndVersion(ins.getString("schemenumber"), ins.getString("schemeversion"))
                : first(ENTITYNAME_SCHE, eq("activity", ins.get("activity")), "version desc");
        if (scheme == null) {
            return null;
        }
        // Overwrites whatever the caller passed for the scheme fields with the scheme's own
        // values, so the saved row matches the scheme found; the handler list is copied into a new
        // list so later edits to the instance's handlers leave the scheme's list alone, and each
        // new instance starts pending with the current time.
        ins.putAll(row("actscheme", scheme.getPkValue(), "activity", scheme.get("activity"), "schemenumber", scheme.get("number"),
                "schemeversion", scheme.get("version"), "handlers", new ArrayList<>((List<Long>) scheme.get("handlers")),
                "taskstatus", PENDING, "createtime", new Date()));
        // A null array leaves bindbizcontentid as the caller set it; beforeInvoke always passes
        // null here.
        if (contentId != null) {
            ins.set("bindbizcontentid", Arrays.asList(contentId));
        }
        return EntityStore.save(ENTITYNAME_INS, ins);
    }

    /**
     * Copies the caller's map into a fresh object so that map is not itself the stored row, then
     * runs the same create path without bound content ids; returns null when no scheme matches.
     */
    public DynamicObject beforeInvoke(HashMap<String, Object> activityIns) {
        DynamicObject ins = new DynamicObject();
        ins.putAll(activityIns);
        return create(ins, null);
    }

    /**
     * The map must carry the instance's id under id; its string form is parsed as a Long, and
     * every other entry overwrites the stored field of the same name.
     */
    public DynamicObject afterInvoke(HashMap<String, Object> activityIns) {
        return update(Long.valueOf(activityIns.get("id").toString()), activityIns);
    }

    /**
     * taskId is expected to name an existing instance; the loaded row is merged with values and
     * saved as a whole.
     */
    private DynamicObject update(Long taskId, Map<String, Object> values) {
        DynamicObject ins = getActivityInsById(ENTITYNAME_INS, taskId);
        ins.putAll(values);
        return EntityStore.save(ENTITYNAME_INS, ins);
    }

    /**
     * Queries only pending instances and keeps those whose handler list contains userId.
     */
    public DynamicObjectCollection getActivityTasksByUser(Long userId) {
        return handledBy(query(ENTITYNAME_INS, eq("taskstatus", PENDING)), userId);
    }

    public DynamicObjectCollection getActivityTasks(String entityName, QFilter filter) {
        return query(entityName, filter);
    }

    public DynamicObjectCollection getActivityTasks(String entityName, String bizBillUUID, Long userId, boolean bTransException) {
        return getActivityTasks(entityName, bizBillUUID, null, userId, bTransException);
    }

    public DynamicObjectCollection getActivityTasks(String entityName, String bizBillUUID, String taskStatus,
            Long userId, boolean bTransException) {
        // Filters on bizkey and the status given through andEq, then drops rows the user does not
        // handle.
        DynamicObjectCollection tasks = handledBy(query(entityName, andEq(eq("bizkey", bizBillUUID), "taskstatus", taskStatus)),
                userId);
        // With bTransException an empty result becomes an exception carrying the bill key, so
        // callers that need at least one instance need not check for emptiness.
        if (bTransException && tasks.isEmpty()) {
            throw new IllegalStateException("未找到环节实例: " + bizBillUUID);
        }
        return tasks;
    }

    /**
     * Trims the given collection in place and returns the same collection; a null userId keeps
     * every row.
     */
    private static DynamicObjectCollection handledBy(DynamicObjectCollection rows, Long userId) {
        rows.removeIf(row -> userId != null && !handlers(row).contains(userId));
        return rows;
    }

    private static List<Long> handlers(DynamicObject ins) {
        return (List<Long>) ins.get("handlers");
    }

    /**
     * Newest instance by createtime for the bill and scheme, or null when there is none.
     */
    public DynamicObject getLatestActivityTask(Object bizBillId, Long activitySchemeId) {
        return first(ENTITYNAME_INS, eq("bizbillid", bizBillId)
                .and(eq("actscheme", activitySchemeId)), "createtime desc");
    }

    /**
     * Passes no ordering and a top of 0 through to the store query, returning the rows as an
     * array.
     */
    public DynamicObject[] getActivityInsByBizBillId(String bizBillId, String schemeNumber) {
        return getActivityInsOPRecArr(ENTITYNAME_INS, eq("bizbillid", bizBillId)
                .and(eq("schemenumber", schemeNumber)), null, 0);
    }

    public DynamicObject getActivityInsById(String entityName, Long activityInsId) {
        return first(entityName, eq("id", activityInsId), null);
    }

    /**
     * Checks against the user taken from the current request context.
     */
    public boolean isCurrentHandler(Long taskId) {
        return isCurrentHandler(taskId, currentUser());
    }

    public boolean isCurrentHandler(Long taskId, Long currUserId) {
        return pendingFor(getActivityInsById(ENTITYNAME_INS, taskId), currUserId);
    }

    /**
     * True only when the instance exists, is still pending and lists the user as a handler; an
     * unknown or already handled task gives false.
     */
    private static boolean pendingFor(DynamicObject ins, Long userId) {
        return ins != null && PENDING.equals(ins.get("taskstatus")) && handlers(ins).contains(userId);
    }

    public OperationResult consentTask(Long taskId, String comment) {
        return consentTask(taskId, currentUser(), comment);
    }

    public OperationResult consentTask(Long taskId, Long handlerId, String comment) {
        return handle(taskId, handlerId, comment, "consent", false);
    }

    public OperationResult rejectTask(Long taskId, String comment) {
        return rejectTask(taskId, currentUser(), comment);
    }

    public OperationResult rejectTask(Long taskId, Long handlerId, String comment) {
        return rejectTask(taskId, handlerId, comment, false);
    }

    /**
     * onlyDynamic suppresses the operation record: handle passes its negation as the record flag,
     * so true closes the task without writing a record row.
     */
    public OperationResult rejectTask(Long taskId, Long handlerId, String comment, boolean onlyDynamic) {
        return handle(taskId, handlerId, comment, "reject", onlyDynamic);
    }

    public OperationResult terminateTask(Long taskId, String comment) {
        return terminateTask(taskId, currentUser(), comment);
    }

    public OperationResult terminateTask(Long taskId, Long handlerId, String comment) {
        return handle(taskId, handlerId, comment, "terminate", false);
    }

    /**
     * Rejects first and only on success stores nodeStr as rejectnode in a second save; on failure
     * bTransException turns the failure message into an exception, otherwise the failed result is
     * returned.
     */
    public OperationResult rejectToNode(Long taskId, Long userId, String comment, String nodeStr, boolean bTransException) {
        OperationResult result = rejectTask(taskId, userId, comment);
        if (result.isSuccess()) {
            update(taskId, row("rejectnode", nodeStr));
        } else if (bTransException) {
            throw new IllegalStateException(result.getMessage());
        }
        return result;
    }

    /**
     * Shared path of consent, reject, terminate and SSC notifications, where the operation name
     * becomes the new taskstatus; a task not pending for userId fails with its id in the message
     * and is left unchanged.
     */
    private OperationResult handle(Long taskId, Long userId, String comment, String operation, boolean onlyDynamic) {
        DynamicObject ins = getActivityInsById(ENTITYNAME_INS, taskId);
        return pendingFor(ins, userId) ? close(ins, userId, operation, comment, !onlyDynamic)
                : fail("非当前处理人或任务已处理: " + taskId);
    }

    /**
     * Marks the instance with the operation as status plus the handle time and saves it before any
     * record is written, so a record only follows a successful status save.
     */
    private static OperationResult close(DynamicObject ins, Long userId, String operation, String comment, boolean record) {
        ins.putAll(row("taskstatus", operation, "handletime", new Date()));
        EntityStore.save(ENTITYNAME_INS, ins);
        if (record) {
            record(ins, userId, operation, comment, null);
        }
        return success(ins.getPkValue());
    }

    /**
     * Each call saves one new record linked to the instance; targets is null for closing
     * operations and holds the new user ids for transfer and assign.
     */
    private static void record(DynamicObject ins, Long operator, String optype, String comment, List<Long> targets) {
        EntityStore.save(ENTITYNAME_REC, row("activityins", ins.getPkValue(), "operator", operator, "optype", optype,
                "comment", comment, "targets", targets, "createtime", new Date()));
    }

    public OperationResult batchConsentTask(List<Long> taskInsIds, String comment) {
        return batchConsentTask(taskInsIds, currentUser(), comment);
    }

    public OperationResult batchConsentTask(List<Long> taskInsIds, Long userId, String comment) {
        return batch(taskInsIds, id -> consentTask(id, userId, comment));
    }

    public OperationResult batchRejectTask(List<Long> taskIds, String comments) {
        return batchRejectTask(taskIds, currentUser(), comments);
    }

    public OperationResult batchRejectTask(List<Long> taskIds, Long userId, String comments) {
        return batch(taskIds, id -> rejectTask(id, userId, comments));
    }

    public OperationResult batchTerminateTask(List<Long> taskIds, String comments) {
        return batchTerminateTask(taskIds, currentUser(), comments);
    }

    public OperationResult batchTerminateTask(List<Long> taskIds, Long userId, String comments) {
        return batch(taskIds, id -> terminateTask(id, userId, comments));
    }

    public OperationResult batchAssignTask(List<Long> taskIds, List<Long> userIds, String comments) {
        return batch(taskIds, id -> assignTask(id, userIds, comments));
    }

    public OperationResult batchTransferTask(List<Long> taskIds, Long userId, String comments) {
        return batch(taskIds, id -> (OperationResult) transferTask(id, userId, comments));
    }

    /**
     * Runs single for every item in order with no early stop, merging successful keys and
     * collecting failure messages joined by "; ". The result succeeds only when nothing failed:
     * ids 1, 2, 3 where 2 is not pending give success false, the keys of 1 and 3 and the message
     * for 2. An empty list gives success with an empty message.
     */
    private static <T> OperationResult batch(List<T> items, Function<T, OperationResult> single) {
        OperationResult result = new OperationResult();
        List<String> failures = new ArrayList<>();
        for (T item : items) {
            OperationResult one = single.apply(item);
            if (one.isSuccess()) {
                result.getSuccessPkIds().addAll(one.getSuccessPkIds());
            } else {
                failures.add(one.getMessage());
            }
        }
        result.setSuccess(failures.isEmpty());
        result.setMessage(String.join("; ", failures));
        return result;
    }

    /**
     * Swaps the current request user for transferUser in the handler list; when that user is not a
     * handler, transferUser is appended instead. For handlers [7, 9] and current user 9,
     * transferring to 12 gives [7, 12].
     */
    public Object transferTask(Long taskId, Long transferUser, String transferComment) {
        return pass(taskId, "transfer", Collections.singletonList(transferUser), transferComment, handlers -> {
            int place = handlers.indexOf(currentUser());
            if (place < 0) {
                handlers.add(transferUser);
            } else {
                handlers.set(place, transferUser);
            }
            return handlers;
        });
    }

    /**
     * Replaces the whole handler list with a copy of userIds, ignoring the existing handlers.
     */
    public OperationResult assignTask(Long activityInsId, List<Long> userIds, String assignComments) {
        return pass(activityInsId, "assign", userIds, assignComments, handlers -> new ArrayList<>(userIds));
    }

    /**
     * Shared by transfer and assign: the operator receives a mutable copy of the stored handler
     * list, and whatever it returns is saved as the new list; the status is left as it is, and the
     * record is written under the current request user.
     */
    private OperationResult pass(Long taskId, String optype, List<Long> targets, String comment,
            UnaryOperator<List<Long>> newHandlers) {
        DynamicObject ins = getActivityInsById(ENTITYNAME_INS, taskId);
        if (ins == null) {
            return fail("任务不存在: " + taskId);
        }
        ins.set("handlers", newHandlers.apply(new ArrayList<>(handlers(ins))));
        EntityStore.save(ENTITYNAME_INS, ins);
        record(ins, currentUser(), optype, comment, targets);
        return success(taskId);
    }

    /**
     * Selects only pending instances of the given bills, closes each with status revoke and a
     * record under userId with no comment, and merges the outcomes through batch.
     */
    public OperationResult batchRevocation(List<String> billIds, Long userId) {
        return batch(query(ENTITYNAME_INS, new QFilter("bizbillid", "in", billIds)
                .and(eq("taskstatus", PENDING))), ins -> close(ins, userId, "revoke", null, true));
    }

    /**
     * Overwrites only the bound bill id and number on an existing instance.
     */
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        update(taskId, row("bindbizbillid", bindBizBillId, "bindbiznum", bindBizNum));
    }

    /**
     * bizType is applied through andEq; the two-argument overload passes null for it.
     */
    public DynamicObject getActivitySchemeByNumberAndVersion(String number, String version, String bizType) {
        return first(ENTITYNAME_SCHE, andEq(eq("number", number).and(eq("version", version)), "biztype", bizType), null);
    }

    public DynamicObject getActivitySchemeByNumberAndVersion(String number, String version) {
        return getActivitySchemeByNumberAndVersion(number, version, null);
    }

    public DynamicObject getActivitySchemeByID(String bizType, Long schemeId) {
        return first(ENTITYNAME_SCHE, andEq(eq("id", schemeId), "biztype", bizType), null);
    }

    public DynamicObject getLatestActivitySchemeByNumber(String number, String bizType) {
        // Orders by version descending, so the first row is the highest version of that number.
        return first(ENTITYNAME_SCHE, andEq(eq("number", number), "biztype", bizType), "version desc");
    }

    public DynamicObject getLatestActivitySchemeByNumber(String number) {
        return getLatestActivitySchemeByNumber(number, null);
    }

    public DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        // Uses the scheme of the first instance bound to that bill, or returns null when no
        // instance is bound.
        DynamicObject ins = first(ENTITYNAME_INS, eq("bindbizbillid", bindBizBillId), null);
        return ins == null ? null : getActivitySchemeByID(null, ins.getLong("actscheme"));
    }

    public DynamicObject getByNumberAndVersionAndActivityId(String number, String version, String activityNumber, Long stageId) {
        return first(ENTITYNAME_SCHE, eq("number", number).and(eq("version", version))
                .and(eq("activitynumber", activityNumber)).and(eq("stage", stageId)), null);
    }

    public List<DynamicObject> getActivitySchemeDomainParams(Long schemeId, Long entryId) {
        return schemeRows("hrcs_domainparams", schemeId, entryId);
    }

    public List<DynamicObject> getActivitySchemeFieldMapping(Long schemeId, Long entryId) {
        return schemeRows("hrcs_fieldmapping", schemeId, entryId);
    }

    /**
     * Domain parameters and field mappings are both rows keyed by scheme and entryid, each in its
     * own entity.
     */
    private static List<DynamicObject> schemeRows(String entityName, Long schemeId, Long entryId) {
        return query(entityName, andEq(eq("scheme", schemeId), "entryid", entryId));
    }

    public DynamicObjectCollection getActivityInsOPRecByInsId(Long insId) {
        // Orders records by createtime and passes a top of 0.
        return getActivityInsOPRecColl(ENTITYNAME_REC, eq("activityins", insId), "createtime", 0);
    }

    public List<Long> getActivityInsOPRecIdsByInsId(Long insId) {
        // Loads the full records and keeps only their ids, in createtime order.
        return getActivityInsOPRecByInsId(insId).stream().map(rec -> rec.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObjectCollection getActivityInsOPRecColl(String entityName, QFilter filter, String orderBy, int top) {
        return EntityStore.query(entityName, filter, orderBy, top);
    }

    public DynamicObject[] getActivityInsOPRecArr(String entityName, QFilter filter, String orderBy, int top) {
        return getActivityInsOPRecColl(entityName, filter, orderBy, top).toArray(new DynamicObject[0]);
    }

    public Pair<String, String> getSchemeFromWorkflow(DynamicObject workflow) {
        // Reads the scheme number and version straight from the workflow row, with no store
        // lookup.
        return Pair.of(workflow.getString("schemenumber"), workflow.getString("schemeversion"));
    }

    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject workflow, String creatorId) {
        // Returns an empty map when the workflow names no known scheme; otherwise it returns every
        // field of the scheme, with creator set to creatorId even if the scheme has its own
        // creator.
        Pair<String, String> numberAndVersion = getSchemeFromWorkflow(workflow);
        DynamicObject scheme = getActivitySchemeByNumberAndVersion(numberAndVersion.getLeft(), numberAndVersion.getRight());
        Map<String, Object> values = new HashMap<>();
        if (scheme != null) {
            values.putAll(scheme);
            values.put("creator", creatorId);
        }
        return values;
    }

    public Integer getFlowParam(Long nodeId) {
        DynamicObject scheme = first(ENTITYNAME_SCHE, eq("wfnode", nodeId), null);
        // Null when no scheme is bound to the node; the cast expects flowparam to be held as an
        // Integer.
        return scheme == null ? null : (Integer) scheme.get("flowparam");
    }

    public Boolean nodeCirculate(String wfKey) {
        // True when no pending instance remains for the workflow process instance.
        return query(ENTITYNAME_INS, eq("wfprocessinsid", wfKey).and(eq("taskstatus", PENDING))).isEmpty();
    }

    public Map<String, Object> sscNotifies(List<Map<String, Object>> sscNotifyList) {
        // Each notification map must carry taskId, userId, comment and result; result becomes the
        // operation name and so the new status, and a record is written. The reply map carries the
        // merged success flag and the joined failure messages.
        OperationResult result = batch(sscNotifyList, notify -> handle(Long.valueOf(notify.get("taskId").toString()),
                Long.valueOf(notify.get("userId").toString()), (String) notify.get("comment"), (String) notify.get("result"), false));
        return row("success", result.isSuccess(), "message", result.getMessage());
    }

    public Map<String, Object> sscNotify(Map<String, Object> sscNotifyList) {
        // Wraps one notification as a one-element batch, so the reply has the same success and
        // message shape.
        return sscNotifies(Collections.singletonList(sscNotifyList));
    }

    private static long currentUser() {
        // Read on every call from the request context, so it reflects whoever makes the current
        // call.
        return RequestContext.get().getCurrUserId();
    }

    private static OperationResult success(Object taskId) {
        // Success carrying one primary key; batch merges keys from this list.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().add(taskId);
        return result;
    }

    private static OperationResult fail(String message) {
        // Only the message is set; the success flag is not touched.
        OperationResult result = new OperationResult();
        result.setMessage(message);
        return result;
    }
}
