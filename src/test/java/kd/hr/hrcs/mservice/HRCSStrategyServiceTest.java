/* The strategy service's jobs, through its interface. */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.Rows.row;
import static org.junit.Assert.*;

import java.util.*;

import kd.bos.orm.EntityStore;
import kd.hr.hrcs.mservice.api.IHRCSStrategyService;
import org.junit.Test;

public class HRCSStrategyServiceTest {
    private final IHRCSStrategyService service = new HRCSStrategyService();
    private final long org = System.nanoTime();

    private Long strategy(String type, Object emp, long hrbu) {
        return (Long) EntityStore.save("hrcs_strategy", row("type", type, "org", org, "biztype", 5L, "hrbu", hrbu,
                "emp", emp, "enable", "1")).get("id");
    }

    @Test
    public void switchesStrategiesAndUsesOnlyEnabledOnes() {
        Long id = strategy("org", null, 1L);
        service.disableStrategy(Arrays.asList(id));
        assertTrue(service.getHRBUFromManageOrgStrategy(org, 5L).isEmpty());
        assertEquals(Arrays.asList(id), service.enableStrategy(Arrays.asList(id)).getData());
        assertEquals(1L, service.getHRBUFromManageOrgStrategy(org, 5L).get("manageHrbu"));
    }

    @Test
    public void followsOrganisationChanges() {
        strategy("org", null, 1L);
        service.addStrategyByNewOrg(Arrays.asList(row("id", org + 1, "parent", org)));
        service.handleAdminOrgStrategyEntry(org + 1, org + 2);
        service.batchModifyStrategyByOrg(Arrays.asList(row("org", org + 2, "biztype", 5L, "type", "org", "hrbu", 2L)));
        assertEquals(2L, service.getHRBUFromManageOrgStrategy(org + 2, 5L).get("manageHrbu"));
        assertEquals(1L, service.getHRBUFromManageOrgStrategy(org + 1, 5L).get("manageHrbu"));
    }

    @Test
    public void theEmployeesOwnRowWins() {
        strategy("emp", null, 1L);
        strategy("emp", 9L, 2L);
        assertEquals(2L, service.getHrbuFromManageEmpStrategy(org, 5L, 9L, 1L).get("empHrbu"));
        assertEquals(1L, service.getHrbuFromManageEmpStrategy(org, 5L, 8L, 1L).get("empHrbu"));
    }

    @Test
    public void outParamsNameTheBaseOrgAndRanges() {
        strategy("org", null, 3L);
        Map<String, Object> params = row("outParams", row("1", row("baseOrg", org, "ctrlRangeOrgs", Arrays.asList(1L, 2L),
                "excRangeOrgs", Arrays.asList(2L))));
        Map<String, Object> found = service.getHRBUFromManageOrgStrategyForExt(1L, 5L, params);
        assertEquals(Arrays.asList(3L, Arrays.asList(1L)), Arrays.asList(found.get("manageHrbu"), found.get("mulOrgs")));
        assertTrue(service.getHRBUFromManageOrgStrategyForExt(org, 5L, row("thisOnly", true)).isEmpty());
    }

    @Test
    public void findsOrganisationsByBusinessType() {
        strategy("org", null, 4L);
        Map<Long, Set<Long>> orgs = Collections.singletonMap(org, new HashSet<>(Arrays.asList(5L, 6L)));
        assertEquals(1, service.getHrBuByBusinessType(orgs, 4L).size());
        assertEquals(Collections.singleton(5L), service.judgeStrategyExist4HrBu(orgs).get(org));
    }
}
