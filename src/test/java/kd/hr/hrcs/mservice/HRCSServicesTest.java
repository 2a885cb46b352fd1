/* One test a job of the services, through their interfaces. */
package kd.hr.hrcs.mservice;

import static java.util.Arrays.asList;
import static kd.hr.hrcs.mservice.Rows.*;
import static kd.hr.hrcs.mservice.api.IHRCSActivityService.*;
import static org.junit.Assert.*;

import java.util.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.hr.hrcs.mservice.api.*;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.Test;

/**
 * Tests the three services against the in-memory store, one job per test. Each test saves the rows
 * it needs, calls a service through its interface and asserts on the result or on rows the service
 * wrote. JUnit makes a fresh instance per test, so the fields give each test its own key, scheme
 * and role.
 */
public class HRCSServicesTest {
    private final IHRCSActivityService activity = new HRCSActivityService();
    private final HRCSPermManageService perm = new HRCSPermManageService();
    private final IHRCSStrategyService strategy = new HRCSStrategyService();
    /**
     * The key differs per instance and so per test, and because the store's tables are static, it
     * keeps the numbers of different tests apart.
     */
    private final long key = System.nanoTime();
    private final String number = "S" + key;
    private final DynamicObject scheme = EntityStore.save(ENTITYNAME_SCHE, row("number", number, "version", "1",
            "handlers", asList(7L, 8L), "wfnode", key, "flowparam", 3));
    private final Object role = EntityStore.save("hrcs_role", row("number", number, "name", "n")).get("id");
    /**
     * Only the order of these dates matters: 5 ms, then 6 ms, then the 9 ms and 99 ms used later.
     */
    private final Date may = new Date(5);
    private final Date june = new Date(6);

    /**
     * Signs in user 7, the scheme's first handler, and a failed creation throws from get(0).
     */
    private Long task() {
        RequestContext.get().setCurrUserId(7L);
        return (Long) activity.generateActivityTask(1L, number, "N1", number, number, null, null, "t", key,
                scheme.getLong("id"), null, null, null, null, null).getSuccessPkIds().get(0);
    }

    private Object get(Long id, String field) {
        return activity.getActivityInsById(ENTITYNAME_INS, id).get(field);
    }

    private Object assign(Date end, Long group) {
        return perm.userAssignRole(key, number, may, end, false, null, group).getData();
    }

    /**
     * Saves an enabled strategy for org key and business type 5 directly in the store.
     */
    private Long strategy(String type, Object emp, long hrbu) {
        return EntityStore.save("hrcs_strategy", row("type", type, "org", key, "biztype", 5L, "hrbu", hrbu, "emp", emp,
                "enable", "1")).getLong("id");
    }

    @Test
    public void createsTasksFromTheirSchemeOnly() {
        // The task's handlers come from its scheme, while id -1 is never saved because store ids
        // start at 1.
        assertEquals(asList(7L, 8L), get(task(), "handlers"));
        assertFalse(activity.generateActivityTask(row("actscheme", -1L), null).isSuccess());
    }

    @Test
    public void findsWork() {
        task();
        // User 8 handles the one task, and key is not any user's id.
        assertEquals(asList(1, 0), asList(activity.getActivityTasks(ENTITYNAME_INS, number, 8L, false).size(),
                activity.getActivityTasksByUser(key).size()));
    }

    @Test
    public void handlesAPendingTaskOnlyByAHandler() {
        Long id = task();
        // Non-handler 9 is refused, and once 7 consents, handler 8 can neither terminate nor
        // reject the task.
        assertFalse(activity.consentTask(id, 9L, "").isSuccess());
        assertTrue(activity.consentTask(id, "").isSuccess());
        assertFalse(activity.terminateTask(id, 8L, "").isSuccess());
        assertThrows(IllegalStateException.class, () -> activity.rejectToNode(id, 8L, "", "n1", true));
    }

    @Test
    public void batchReportsTheBadId() {
        // Of the two ids only -1 fails, and the message must name it.
        assertTrue(activity.batchRejectTask(asList(task(), -1L), 8L, "").getMessage().contains("-1"));
    }

    @Test
    public void passesTasksOn() {
        Long id = task();
        activity.transferTask(id, 9L, "");
        // User 9 takes the place of 7, and 8 stays second.
        assertEquals(asList(9L, 8L), get(id, "handlers"));
    }

    @Test
    public void revokesBills() {
        Long id = task();
        activity.batchRevocation(asList(number), 1L);
        // Revoking by bill number as user 1 marks the task as revoked.
        assertEquals("revoke", get(id, "taskstatus"));
    }

    @Test
    public void readsSchemes() {
        // A later version 2 saved with the same number is the latest.
        assertEquals(EntityStore.save(ENTITYNAME_SCHE, row("number", number, "version", "2")),
                activity.getLatestActivitySchemeByNumber(number));
    }

    @Test
    public void rebindsATaskToItsBill() {
        activity.updateTaskBindBillInfo(task(), key, "");
        // Binding bill id key to the task lets that id find the task's scheme.
        assertEquals(scheme, activity.getActivitySchemeByBindBizBillId(key));
    }

    @Test
    public void readsOperationRecords() {
        Long id = task();
        activity.terminateTask(id, 8L, "");
        // One termination gives exactly one record.
        assertEquals(1, activity.getActivityInsOPRecIdsByInsId(id).size());
    }

    @Test
    public void worksWithTheWorkflow() {
        task();
        // 3 is the flowparam of the scheme whose wfnode is key.
        assertEquals(asList(3, false), asList(activity.getFlowParam(key), activity.nodeCirculate(String.valueOf(key))));
    }

    @Test
    public void takesSharedServiceCentreResults() {
        Long id = task();
        Map<String, Object> notify = row("taskId", id, "userId", 8L, "result", "terminate");
        // The first notice terminates the task, and repeating it must fail.
        assertEquals(asList(true, "terminate", false), asList(activity.sscNotify(notify).get("success"),
                get(id, "taskstatus"), activity.sscNotifies(asList(notify)).get("success")));
    }

    @Test
    public void assignsRolesReplacingTheSameAssignment() {
        // Reassigning the same user, role and group replaces the assignment, so exactly one row is
        // deleted.
        assign(may, 1L);
        assign(june, 1L);
        assertEquals(1, perm.deleteUserRole(key, number).getData());
        assertThrows(IllegalArgumentException.class, () -> perm.userAssignRole(key, "none", may, june, true, null, 1L));
    }

    @Test
    public void takesRolesAway() {
        assign(june, 2L);
        assertEquals(1, perm.batchDeleteUserRole(asList(Triple.of(key, number, 2L))).getData());
    }

    @Test
    public void setsUpEntityControlAndItsCache() {
        // Fields come back as prop then ctrldim, and once cached as uncontrolled, the entity has
        // no props.
        perm.createEntityCtrl(asList(row("entity", number, "prop", "org", "ctrldim", "OrgBiz")));
        assertEquals(asList("org", "OrgBiz"), perm.getPermConfigFields(number));
        perm.addNoCtrlPermEntitysToCache(asList(number));
        assertTrue(perm.getEntityProps(number).isEmpty());
    }

    @Test
    public void readsRoles() {
        assign(june, 1L);
        // The role list row counts its one assigned user.
        assertEquals(1, ((DynamicObject) ((List<?>) perm.getRoleList(number, null, null).getData()).get(0)).get("count"));
    }

    @Test
    public void keepsPermissionFiles() {
        assign(june, 1L);
        // Syncing user key reports 1, while relation -1 does not exist.
        assertEquals(1, perm.syncPermFiles(asList(key)).getData());
        assertFalse(perm.delayUserRoleByRelatId(-1L, may, june).isSuccess());
    }

    @Test
    public void copiesRolesClippedToTheLimits() {
        assign(new Date(9), 1L);
        // The 9 ms end is clipped to june and keyed by the role id's text, while a 99 ms start,
        // past that end, copies nothing.
        assertEquals(june, ((Map<?, ?>) perm.copyUserRole(key, 1L, 1L, 2L, may, june).get("targetRoleList")).get(role.toString()));
        assertEquals(0, ((Map<?, ?>) perm.copyUserRole(key, 1L, 1L, 2L, new Date(99), null).get("targetRoleList")).size());
    }

    @Test
    public void testEntriesTakeRawMaps() {
        // A plain map is passed where the service takes a UserBucaPermDataParam, hence the raw Map
        // type.
        Map<Long, Map> categories = Collections.singletonMap(1L, row("orgIds", asList(3L), "includeSub", true));
        perm.testUserAssignRole(key, number, may, june, false, categories, 1L);
        assertEquals(1, perm.testBatchDeleteUserRole(asList(row("userId", key, "roleNumber", number))).getData());
    }

    @Test
    public void usesOnlyEnabledStrategies() {
        // Disabled right after saving, the strategy must not be used.
        strategy.disableStrategy(asList(strategy("org", null, 1L)));
        assertTrue(strategy.getHRBUFromManageOrgStrategy(key, 5L).isEmpty());
    }

    @Test
    public void followsOrganisationChanges() {
        strategy("org", null, 1L);
        // New org key+1 under key takes the parent's unit 1.
        strategy.addStrategyByNewOrg(asList(row("id", key + 1, "parent", key)));
        assertEquals(1L, strategy.getHRBUFromManageOrgStrategy(key + 1, 5L).get("manageHrbu"));
    }

    @Test
    public void theEmployeesOwnRowWins() {
        // The row naming employee 9 beats the general row.
        strategy("emp", null, 1L);
        strategy("emp", 9L, 2L);
        assertEquals(2L, strategy.getHrbuFromManageEmpStrategy(key, 5L, 9L, 1L).get("empHrbu"));
    }

    @Test
    public void outParamsNameTheBaseOrgAndRanges() {
        strategy("org", null, 3L);
        // Base org key's strategy gives unit 3, and ranges 1 and 2 less excluded 2 leave [1],
        // while with thisOnly, key finds nothing.
        Map<String, Object> found = strategy.getHRBUFromManageOrgStrategyForExt(1L, 5L, row("outParams", row("1",
                row("baseOrg", key, "ctrlRangeOrgs", asList(1L, 2L), "excRangeOrgs", asList(2L)))));
        assertEquals(asList(3L, asList(1L)), asList(found.get("manageHrbu"), found.get("mulOrgs")));
        assertTrue(strategy.getHRBUFromManageOrgStrategyForExt(key, 5L, row("thisOnly", true)).isEmpty());
    }

    @Test
    public void findsOrganisationsByBusinessType() {
        strategy("org", null, 4L);
        Map<Long, Set<Long>> orgs = Collections.singletonMap(key, new HashSet<>(asList(5L, 6L)));
        // Only business type 5 has a strategy.
        assertEquals(Collections.singleton(5L), strategy.judgeStrategyExist4HrBu(orgs).get(key));
    }
}
