/* The permission services' jobs, through their interfaces. */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.Rows.row;
import static org.junit.Assert.*;

import java.util.*;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hrcs.mservice.api.IHRCSPermManageService;
import kd.hr.hrcs.mservice.api.IHRCSPermTestService;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.Before;
import org.junit.Test;

public class HRCSPermManageServiceTest {
    private final IHRCSPermManageService service = new HRCSPermManageService();
    private final long user = System.nanoTime();
    private final String number = "R" + user;
    private final Object role = EntityStore.save("hrcs_role", row("number", number, "name", "n" + user, "bizmode", "b")).get("id");
    private final Date may = new Date(5000);
    private final Date june = new Date(6000);
    private final String entity = "e" + user;

    @Before
    public void setUp() {
        service.createEntityCtrl(Arrays.asList(row("entity", entity, "prop", "org", "propname", "Org", "ctrldim", "OrgBiz",
                "label", "L", "bizmode", "b")));
    }

    private HrApiResponse assign(long userId, Date end, boolean bTransException) {
        return service.userAssignRole(userId, number, may, end, bTransException, null, 1L);
    }

    @Test
    public void assignsRolesAndReplacesTheSameAssignment() {
        assign(user, may, false);
        assertTrue(assign(user, june, false).isSuccess());
        assertEquals(1, service.deleteUserRole(user, number).getData());
        assertFalse(service.userAssignRole(user, "none", may, june, false, null, 1L).isSuccess());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRoleThrowsWhenAsked() {
        service.userAssignRole(user, "none", may, june, true, null, 1L);
    }

    @Test
    public void takesRolesAway() {
        assign(user, june, false);
        service.userAssignRole(user, number, may, june, false, null, 2L);
        assertEquals(1, service.batchDeleteUserRole(Arrays.asList(Triple.of(user, number, 2L))).getData());
        assertEquals(1, service.deleteUserRole(user, number).getData());
    }

    @Test
    public void setsUpAndReadsEntityControl() {
        assertEquals(Arrays.asList("org", "OrgBiz"), service.getPermConfigFields(entity));
        assertEquals(0, service.getCtrlDimensionByEntity(entity, "x").size());
        service.addNoCtrlPermEntitysToCache(Arrays.asList(entity));
        assertTrue(service.getEntityProps(entity).isEmpty());
        service.clearAllPermCache();
        assertEquals("Org", service.getEntityProps(entity).get("org"));
    }

    @Test
    public void readsRoles() {
        EntityStore.save("hrcs_roledim", row("role", role, "ctrldim", "OrgBiz", "value", "all", "label", "L"));
        assign(user, june, false);
        assertEquals(1, ((Map<?, ?>) ((List<?>) service.getRoleList(number, null, "b").getData()).get(0)).get("count"));
        assertEquals(1, ((List<?>) service.getRoleDims(number, entity, null).get("value")).size());
        assertEquals(0, ((List<?>) service.getRoleDims(number, "none", null).get("value")).size());
        assertEquals(1, ((List<?>) ((Map<?, ?>) service.getRoleDimsByRoleNumber(number).getData()).get("items")).size());
    }

    @Test
    public void keepsPermissionFiles() {
        assign(user, june, false);
        assertEquals(1, service.syncPermFiles(Arrays.asList(user)).getData());
        Object file = service.createPermFile(user, 1L, new LocaleString("f")).getData();
        assertTrue(service.delayUserRoleByRelatId((Long) file, may, june).isSuccess());
        assertFalse(service.delayUserRoleByRelatId(-1L, may, june).isSuccess());
        assertFalse(service.deleteUserRoleByRelatId(-1L).isSuccess());
    }

    @Test
    public void copiesRolesClippedToTheLimits() {
        assign(user, new Date(9000), false);
        Map<?, ?> copied = (Map<?, ?>) service.copyUserRole(user, user + 1, 1L, 2L, may, june).get("targetRoleList");
        assertEquals(june, copied.get(role.toString()));
        assertTrue(((Map<?, ?>) service.copyUserRole(user, user + 2, 1L, 2L, new Date(9999), null).get("targetRoleList")).isEmpty());
    }

    @Test
    public void testEntriesTakeRawMaps() {
        IHRCSPermTestService test = new HRCSPermManageService();
        Map<Long, Map> categories = Collections.singletonMap(1L, row("orgIds", Arrays.asList(3L), "includeSub", true));
        assertTrue(test.testUserAssignRole(user, number, may, june, false, categories, 1L).isSuccess());
        assertTrue(test.testBatchUserAssignRole(Arrays.asList(row("userId", user, "roleNumber", number,
                "categoryDataMap", categories))).isSuccess());
        assertEquals(2, test.testBatchDeleteUserRole(Arrays.asList(row("userId", user, "roleNumber", number))).getData());
    }
}
