/* Plays the platform's part: saves a scheme, a role and a strategy, signs a user in, calls the services. */
package kd.hr.hrcs.mservice;

import static java.util.Arrays.asList;
import static kd.hr.hrcs.mservice.Rows.*;

import kd.bos.context.RequestContext;
import kd.bos.orm.EntityStore;
import kd.hr.hrcs.mservice.api.*;

/**
 * Demonstrates the services end to end against the in-memory store. main saves a scheme whose only
 * handler is user 7, an owner role and an org strategy for org 1 with business unit 10. It then
 * signs in user 7, calls each service once and prints what comes back.
 */
public class Example {

    public static void main(String[] args) {
        Object scheme = EntityStore.save("hrcs_activityscheme", row("handlers", asList(7L))).get("id");
        EntityStore.save("hrcs_role", row("number", "owner", "name", "所有者"));
        Long strategyId = EntityStore.save("hrcs_strategy", row("type", "org", "org", 1L, "hrbu", 10L)).getLong("id");
        RequestContext.get().setCurrUserId(7L);
        IHRCSActivityService activity = new HRCSActivityService();
        IHRCSPermManageService perm = new HRCSPermManageService();
        // The same class serves both the manage interface and the test interface, and two separate
        // instances are made.
        IHRCSPermTestService permTest = new HRCSPermManageService();
        IHRCSStrategyService strategy = new HRCSStrategyService();
        // The task id is the first success id, so a failed generation throws here instead of
        // printing.
        Long task = (Long) activity.generateActivityTask(row("actscheme", scheme), null).getSuccessPkIds().get(0);
        System.out.println("consented: " + activity.consentTask(task, "ok").isSuccess());
        System.out.println("records: " + activity.getActivityInsOPRecByInsId(task));
        System.out.println("role: " + perm.userAssignRole(7L, "owner", null, null, false, null, 1L).getData());
        System.out.println("roles: " + perm.getRoleList("own", null, null).getData());
        System.out.println("removed: " + permTest.testBatchDeleteUserRole(asList(row("userId", 7L, "roleNumber", "owner"))).getData());
        System.out.println("enabled: " + strategy.enableStrategy(asList(strategyId)).getData());
        System.out.println("business unit: " + strategy.getHRBUFromManageOrgStrategy(1L, null));
    }
}
