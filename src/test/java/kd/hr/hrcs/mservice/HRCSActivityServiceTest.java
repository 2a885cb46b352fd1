/* The activity service's jobs, through its interface. */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.Rows.row;
import static kd.hr.hrcs.mservice.api.IHRCSActivityService.*;
import static org.junit.Assert.*;

import java.util.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;
import org.junit.Test;

public class HRCSActivityServiceTest {
    private final IHRCSActivityService service = new HRCSActivityService();
    private final long key = System.nanoTime();
    private final String number = "S" + key;
    private final DynamicObject scheme = EntityStore.save(ENTITYNAME_SCHE, row("number", number, "version", "1",
            "biztype", "hr", "activity", key, "handlers", Arrays.asList(7L, 8L), "wfnode", key, "flowparam", 3));

    private Long task() {
        RequestContext.get().setCurrUserId(7L);
        return (Long) service.generateActivityTask(1L, number, "N1", number, "B" + number, null, null, "t", key,
                scheme.getLong("id"), null, null, null, null, null).getSuccessPkIds().get(0);
    }

    private Object get(Long id, String field) {
        return service.getActivityInsById(ENTITYNAME_INS, id).get(field);
    }

    @Test
    public void createsTasksFromTheirScheme() {
        assertEquals(Arrays.asList(7L, 8L), get(task(), "handlers"));
        assertTrue(service.generateActivityTask(row("activity", key), null).isSuccess());
        assertFalse(service.generateActivityTask(row("actscheme", -1L), null).isSuccess());
        HashMap<String, Object> values = new HashMap<>(row("schemenumber", number, "schemeversion", "1"));
        values.put("id", service.beforeInvoke(values).getPkValue());
        values.put("biznum", "N2");
        service.afterInvoke(values);
        assertEquals("N2", get((Long) values.get("id"), "biznum"));
    }

    @Test
    public void findsWork() {
        Long first = task();
        Long latest = task();
        assertTrue(service.getActivityTasksByUser(8L).stream().anyMatch(ins -> ins.getPkValue().equals(first)));
        assertEquals(0, service.getActivityTasks(ENTITYNAME_INS, number, 9L, false).size());
        assertEquals(latest, service.getLatestActivityTask(number, scheme.getLong("id")).getPkValue());
        assertFalse(service.isCurrentHandler(first, 9L));
    }

    @Test
    public void handlesATaskOnceAndOnlyByAHandler() {
        Long id = task();
        assertFalse(service.consentTask(id, 9L, "").isSuccess());
        assertTrue(service.consentTask(id, "ok").isSuccess());
        assertFalse(service.terminateTask(id, 8L, "").isSuccess());
        assertEquals(Arrays.asList("consent", 7L), Arrays.asList(get(id, "taskstatus"),
                service.getActivityInsOPRecByInsId(id).get(0).get("operator")));
        Long toNode = task();
        service.rejectToNode(toNode, 8L, "", "n1", false);
        assertEquals("n1", get(toNode, "rejectnode"));
    }

    @Test(expected = IllegalStateException.class)
    public void rejectToNodeThrowsWhenAsked() {
        service.rejectToNode(task(), 9L, "", "n1", true);
    }

    @Test
    public void batchReportsTheBadId() {
        Long id = task();
        OperationResult result = service.batchTerminateTask(Arrays.asList(id, -1L), 8L, "");
        assertEquals(Arrays.asList(false, Arrays.asList(id)), Arrays.asList(result.isSuccess(), result.getSuccessPkIds()));
        assertTrue(result.getMessage().contains("-1"));
    }

    @Test
    public void passesTasksOn() {
        Long id = task();
        service.transferTask(id, 9L, "");
        assertEquals(Arrays.asList(9L, 8L), get(id, "handlers"));
        service.assignTask(id, Arrays.asList(4L), "");
        assertEquals("assign", service.getActivityInsOPRecByInsId(id).get(1).get("optype"));
    }

    @Test
    public void revokesBills() {
        Long id = task();
        service.batchRevocation(Arrays.asList(number), 1L);
        assertEquals("revoke", get(id, "taskstatus"));
    }

    @Test
    public void readsSchemes() {
        DynamicObject second = EntityStore.save(ENTITYNAME_SCHE, row("number", number, "version", "2"));
        assertEquals(second, service.getLatestActivitySchemeByNumber(number));
        assertEquals(scheme, service.getLatestActivitySchemeByNumber(number, "hr"));
    }

    @Test
    public void rebindsATaskToItsBill() {
        service.updateTaskBindBillInfo(task(), "R" + number, "RN");
        assertEquals(scheme, service.getActivitySchemeByBindBizBillId("R" + number));
    }

    @Test
    public void readsOperationRecords() {
        Long id = task();
        service.transferTask(id, 9L, "");
        service.consentTask(id, 9L, "");
        assertEquals(2, service.getActivityInsOPRecIdsByInsId(id).size());
    }

    @Test
    public void worksWithTheWorkflow() {
        DynamicObject workflow = row("schemenumber", number, "schemeversion", "1");
        assertEquals("u", service.getActivitySchemeFromWorkflow(workflow, "u").get("creator"));
        assertEquals(3, (int) service.getFlowParam(key));
        Long id = task();
        assertFalse(service.nodeCirculate(String.valueOf(key)));
        service.consentTask(id, 8L, "");
        assertTrue(service.nodeCirculate(String.valueOf(key)));
    }

    @Test
    public void takesSharedServiceCentreResults() {
        Map<String, Object> notify = row("taskId", task(), "userId", 8L, "result", "terminate");
        assertEquals(true, service.sscNotify(notify).get("success"));
        assertEquals(false, service.sscNotifies(Arrays.asList(notify)).get("success"));
    }
}
