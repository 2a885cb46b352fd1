/* Strategies (hrcs_strategy) on the store: switched on and off, following org changes, giving the hrbu. */
package kd.hr.hrcs.mservice;

import java.util.*;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.mservice.api.IHRCSStrategyService;

import static kd.hr.hbp.common.mservice.HRMServiceResult.success;
import static kd.hr.hrcs.mservice.Rows.*;

/**
 * Maintains strategy rows tying an org, business type and type to an hrbu, with an enable flag
 * stored as the string "1" or "0". Org changes are handled by copy, which deletes the target org's
 * strategies, clones the source org's onto it and returns the new keys. The hrbu lookups build
 * their filters with enabled, so only strategies with enable "1" supply an hrbu, and they return
 * empty maps or lists when nothing matches.
 */
public class HRCSStrategyService implements IHRCSStrategyService {
    private static final String STRATEGY = "hrcs_strategy";

    public HRMServiceResult enableStrategy(List<Long> strategyIds) {
        return setEnable(strategyIds, "1");
    }

    public HRMServiceResult disableStrategy(List<Long> strategyIds) {
        return setEnable(strategyIds, "0");
    }

    /**
     * Loads the strategies by id, sets the flag and saves each; the result lists the saved keys,
     * so ids that match no row are absent from it.
     */
    private static HRMServiceResult setEnable(List<Long> strategyIds, String enable) {
        DynamicObjectCollection rows = query(STRATEGY, new QFilter("id", "in", strategyIds));
        rows.forEach(row -> row.set("enable", enable));
        return success(save(rows));
    }

    /**
     * Each map entry gives an org and its changed row; the org receives copies of the strategies
     * of that row's parent.
     */
    public HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> dyList) {
        List<Object> ids = new ArrayList<>();
        dyList.forEach(orgs -> orgs.forEach((org, changed) -> ids.addAll(copy(changed.get("parent"), org))));
        return success(ids);
    }

    /**
     * Each new org gets copies of its parent org's strategies.
     */
    public HRMServiceResult addStrategyByNewOrg(List<DynamicObject> dyList) {
        List<Object> ids = new ArrayList<>();
        dyList.forEach(org -> ids.addAll(copy(org.get("parent"), org.get("id"))));
        return success(ids);
    }

    public HRMServiceResult handleAdminOrgStrategyEntry(Long operOrgId, Long adminOrgId) {
        return success(copy(operOrgId, adminOrgId));
    }

    /* Replaces the strategies of toOrg by copies of fromOrg's. */
    private static List<Object> copy(Object fromOrg, Object toOrg) {
        // Deleting first means copying an org onto itself leaves it with no strategies, since the
        // query that follows then finds none.
        EntityStore.delete(STRATEGY, eq("org", toOrg));
        DynamicObjectCollection copies = query(STRATEGY, eq("org", fromOrg));
        copies.replaceAll(strategy -> {
            DynamicObject copy = (DynamicObject) strategy.clone();
            // Drops id so the copy does not carry the source row's key, and points it at toOrg.
            copy.remove("id");
            copy.set("org", toOrg);
            return copy;
        });
        return save(copies);
    }

    /**
     * For each parameter map, strategies matching its org, biztype and type get the map's hrbu;
     * when none match, a new row with enable "1" is built from the whole map, so every key in the
     * map becomes a field. All changed and new rows are saved at the end.
     */
    public HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> lstParam) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> param : lstParam) {
            DynamicObjectCollection matching = query(STRATEGY, eq("org", param.get("org"))
                    .and(eq("biztype", param.get("biztype"))).and(eq("type", param.get("type"))));
            if (matching.isEmpty()) {
                DynamicObject added = row("enable", "1");
                added.putAll(param);
                matching.add(added);
            }
            matching.forEach(row -> row.set("hrbu", param.get("hrbu")));
            rows.addAll(matching);
        }
        return success(save(rows));
    }

    private static List<Object> save(DynamicObjectCollection rows) {
        return rows.stream().map(row -> EntityStore.save(STRATEGY, row).getPkValue()).collect(Collectors.toList());
    }

    public Map<String, Object> getHrbuFromManageEmpStrategy(Long empOrgId, Long bizType, Long empId, Long hrPara) {
        // Passes empId and bizType to the extended lookup inside the parameter map.
        return getHRBUFromManageEmpStrategyForExt(empOrgId, hrPara, row("empId", empId, "bizType", bizType));
    }

    public Map<String, Object> getHRBUFromManageEmpStrategyForExt(Long empOrgId, Long bForHR, Map<String, Object> params) {
        // Matches enabled emp-type strategies of the org and business type that name this employee
        // or no employee, ordered by emp descending, and returns the first row's hrbu under
        // empHrbu or an empty map.
        QFilter filter = enabled("emp", empOrgId, params.get("bizType"))
                .and(eq("emp", null).or(eq("emp", params.get("empId"))));
        return hrbu("empHrbu", first(STRATEGY, filter, "emp desc"));
    }

    public Map<String, Object> getHRBUFromManageOrgStrategy(Long operOrgId, Long bizTypeId) {
        return getHRBUFromManageOrgStrategyForExt(operOrgId, bizTypeId, new HashMap<>());
    }

    public Map<String, Object> getHRBUFromManageOrgStrategyForExt(Long operOrgId, Long bizTypeId, Map<String, Object> params) {
        // outParams may hold per-org settings keyed by the org id as a string. With thisOnly true
        // and no such entry the result is empty; otherwise the strategy is looked up for baseOrg
        // when set, else operOrgId, and ctrlRangeOrgs minus excRangeOrgs is added as mulOrgs, so
        // [1, 2, 3] minus [2] gives [1, 3].
        Map<String, Object> outParams = (Map<String, Object>) params.getOrDefault("outParams", new HashMap<>());
        Map<String, Object> org = (Map<String, Object>) outParams.get(String.valueOf(operOrgId));
        if (org == null && Boolean.TRUE.equals(params.get("thisOnly"))) {
            return new HashMap<>();
        }
        Object baseOrg = org == null || org.get("baseOrg") == null ? operOrgId : org.get("baseOrg");
        Map<String, Object> result = hrbu("manageHrbu", first(STRATEGY, enabled("org", baseOrg, bizTypeId), null));
        if (org != null && org.get("ctrlRangeOrgs") != null) {
            List<Object> mulOrgs = new ArrayList<>((Collection<?>) org.get("ctrlRangeOrgs"));
            mulOrgs.removeAll((Collection<?>) org.getOrDefault("excRangeOrgs", new ArrayList<>()));
            result.put("mulOrgs", mulOrgs);
        }
        return result;
    }

    private static Map<String, Object> hrbu(String key, DynamicObject strategy) {
        return strategy == null ? new HashMap<>() : row(key, strategy.get("hrbu"));
    }

    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgAndBizTypes, Long hrbu) {
        return getHRBUByBusinessTypeForExt(orgAndBizTypes, hrbu, null);
    }

    public List<Map<String, Long>> getHRBUByBusinessTypeForExt(Map<Long, Set<Long>> orgAndBizTypes, Long hrbu, Map<String, Object> otherParams) {
        // Adds one entry per matching enabled strategy for every org and business-type pair, so an
        // org can appear several times; a null hrbu keeps all strategies, otherwise only those
        // with that hrbu.
        List<Map<String, Long>> orgs = new ArrayList<>();
        orgAndBizTypes.forEach((org, bizTypes) -> bizTypes.forEach(bizType -> {
            for (DynamicObject strategy : query(STRATEGY, enabled(null, org, bizType))) {
                if (hrbu == null || hrbu.equals(strategy.getLong("hrbu"))) {
                    Map<String, Long> found = new HashMap<>();
                    found.put("org", org);
                    found.put("hrbu", strategy.getLong("hrbu"));
                    orgs.add(found);
                }
            }
        }));
        return orgs;
    }

    public Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> orgAndBizTypes) {
        // Each org maps to the subset of its business types that have at least one enabled
        // strategy; an org with none maps to an empty set rather than being left out.
        Map<Long, Set<Long>> exist = new HashMap<>();
        orgAndBizTypes.forEach((org, bizTypes) -> exist.put(org, bizTypes.stream().filter(bizType ->
                first(STRATEGY, enabled(null, org, bizType), null) != null).collect(Collectors.toSet())));
        return exist;
    }

    private static QFilter enabled(String type, Object org, Object bizType) {
        // Requires enable "1" and the given org, then adds type and business type through andEq.
        return andEq(andEq(eq("enable", "1").and(eq("org", org)), "type", type), "biztype", bizType);
    }
}
