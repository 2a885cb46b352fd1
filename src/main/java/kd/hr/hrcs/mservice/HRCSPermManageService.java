/* Data permissions on the store: user roles, permission files, entity control; and the raw-map test entries. */
package kd.hr.hrcs.mservice;

import java.util.*;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hrcs.mservice.api.IHRCSPermManageService;
import kd.hr.hrcs.mservice.api.IHRCSPermTestService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

import static kd.hr.hbp.common.api.HrApiResponse.*;
import static kd.hr.hrcs.mservice.Rows.*;

/**
 * Manages data permissions in the store through three kinds of row. User-to-role rows are keyed by
 * user, role and permission group, and may point to permission files through permfile. Entity
 * control rows list each entity's controlled properties and dimensions. Roles given by number are
 * looked up before user-role rows are written or deleted, and assign replaces any earlier row for
 * the same user, role and group. The control queries share one in-memory set of excluded entities,
 * which the cache methods fill and clear, and the test entry points turn raw maps into the typed
 * beans before taking the normal paths.
 */
public class HRCSPermManageService implements IHRCSPermManageService, IHRCSPermTestService {
    private static final String ROLE = "hrcs_role";
    private static final String USER_ROLE = "hrcs_userrole";
    private static final String FILE = "hrcs_permfile";
    private static final String CTRL = "hrcs_entityctrl";

    /**
     * Held per service instance and not persisted; entities in this set skip the control query, so
     * their control lookups return nothing until clearAllPermCache.
     */
    private final Set<String> noCtrlPermEntities = new HashSet<>();

    /**
     * Deletes per triple of user id, role number and permission group and sums the deleted counts;
     * a role number that matches nothing puts null into the role filter rather than skipping the
     * triple.
     */
    public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
        int removed = 0;
        for (Triple<Long, String, Long> userRole : userRoleList) {
            DynamicObject role = role(userRole.getMiddle());
            QFilter filter = eq("user", userRole.getLeft()).and(eq("role", role == null ? null : role.getPkValue()));
            removed += EntityStore.delete(USER_ROLE, andEq(filter, "permgroup", userRole.getRight()));
        }
        return success(removed);
    }

    public HrApiResponse deleteUserRole(long userId, String roleNumber) {
        // Passes a null permission group to the batch delete.
        return batchDeleteUserRole(Arrays.asList(Triple.of(userId, roleNumber, null)));
    }

    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignBeanList) {
        // Assigns each bean with bTransException set, so an unknown role number throws and stops
        // the batch instead of giving a failed entry; the response holds the new user-role keys in
        // bean order.
        return success(assignBeanList.stream().map(bean -> userAssignRole(bean.getUserId(), bean.getRoleNumber(),
                bean.getEffectiveStartDate(), bean.getEffectiveEndDate(), true, bean.getCategoryDataMap(),
                bean.getDataPermGroupId()).getData()).collect(Collectors.toList()));
    }

    public HrApiResponse userAssignRole(Long userId, String roleNumber, Date effectiveStartDate, Date effectiveEndDate,
            boolean bTransException, Map<Long, UserBucaPermDataParam> categoryDataMap, Long dataPermGroupId) {
        // With bTransException false an unknown role yields a failed response instead of an
        // exception; otherwise the response carries the saved user-role key.
        DynamicObject role = role(roleNumber);
        if (role == null && bTransException) {
            throw new IllegalArgumentException("角色不存在: " + roleNumber);
        }
        return role == null ? fail("角色不存在: " + roleNumber) : success(
                assign(userId, role.getPkValue(), effectiveStartDate, effectiveEndDate, categoryDataMap, dataPermGroupId).getPkValue());
    }

    /**
     * Deletes any existing row for the same user, role and group before saving, so repeated
     * assignment leaves one row holding the latest dates and category data under bucadata.
     */
    private static DynamicObject assign(Long userId, Object roleId, Date start, Date end, Object bucaData, Long group) {
        EntityStore.delete(USER_ROLE, eq("user", userId).and(eq("role", roleId)).and(eq("permgroup", group)));
        return EntityStore.save(USER_ROLE, row("user", userId, "role", roleId, "effstartdate", start, "effenddate", end,
                "bucadata", bucaData, "permgroup", group));
    }

    public Map<String, String> getEntityProps(String entityNumber) {
        // Maps each control row's property to its display name in query order; a property listed
        // twice keeps its first position but the later name.
        Map<String, String> props = new LinkedHashMap<>();
        ctrlRows(entityNumber).forEach(ctrl -> props.put(ctrl.getString("prop"), ctrl.getString("propname")));
        return props;
    }

    public List<String> getPermConfigFields(String entityNumber) {
        // Property keys come first, then each distinct control dimension, so a name that is both a
        // property and a dimension appears twice.
        List<String> fields = new ArrayList<>(getEntityProps(entityNumber).keySet());
        ctrlRows(entityNumber).stream().map(ctrl -> ctrl.getString("ctrldim")).distinct().forEach(fields::add);
        return fields;
    }

    /**
     * bizModeIds is a comma-separated list and null means no filter, so "1,3" ignores rows with
     * bizmode 2; the first control row seen for a dimension supplies its label and later rows with
     * the same dimension are skipped.
     */
    public List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String bizModeIds) {
        Map<String, Map<String, Object>> dims = new LinkedHashMap<>();
        List<String> bizModes = bizModeIds == null ? null : Arrays.asList(bizModeIds.split(","));
        for (DynamicObject ctrl : ctrlRows(entityNumber)) {
            if (bizModes == null || bizModes.contains(ctrl.getString("bizmode"))) {
                dims.putIfAbsent(ctrl.getString("ctrldim"), row("label", ctrl.get("label"), "value", ctrl.get("ctrldim")));
            }
        }
        return new ArrayList<>(dims.values());
    }

    public Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        // Keyed by property; when a property has several control rows, the last one read wins.
        Map<String, Map<String, Object>> mapping = new LinkedHashMap<>();
        ctrlRows(entityNumber).forEach(ctrl -> mapping.put(ctrl.getString("prop"), ctrl));
        return mapping;
    }

    private DynamicObjectCollection ctrlRows(String entityNumber) {
        return noCtrlPermEntities.contains(entityNumber) ? new DynamicObjectCollection()
                : query(CTRL, eq("entity", entityNumber));
    }

    /**
     * Number and name match as substrings, and a null value becomes an empty pattern that matches
     * any value; the optional bizmode list is comma-separated. Each returned role gets a count
     * field holding its number of user-role rows, at one extra query per role.
     */
    public HrApiResponse getRoleList(String roleNumber, String roleName, String bizModeIds) {
        QFilter filter = new QFilter("number", "like", "%" + StringUtils.defaultString(roleNumber) + "%")
                .and(new QFilter("name", "like", "%" + StringUtils.defaultString(roleName) + "%"));
        if (bizModeIds != null) {
            filter.and(new QFilter("bizmode", "in", Arrays.asList(bizModeIds.split(","))));
        }
        DynamicObjectCollection roles = EntityStore.query(ROLE, filter, "number", 0);
        roles.forEach(role -> role.set("count", query(USER_ROLE, eq("role", role.getPkValue())).size()));
        return success(roles);
    }

    /**
     * Empty map for an unknown role; otherwise the role's dimensions are limited to those the
     * entity controls under the given business modes.
     */
    public Map<String, Object> getRoleDims(String roleNumber, String entityNumber, String bizModeIds) {
        DynamicObject role = role(roleNumber);
        if (role == null) {
            return new HashMap<>();
        }
        Set<Object> ctrlDims = getCtrlDimensionByEntity(entityNumber, bizModeIds).stream().map(dim -> dim.get("value"))
                .collect(Collectors.toSet());
        return row("roleId", role.getString("id"), "roleName", role.get("name"), "value",
                roleDims(role).stream().filter(dim -> ctrlDims.contains(dim.get("ctrlDim"))).collect(Collectors.toList()));
    }

    /**
     * Every dimension is flagged isOriginal "false", and the response also carries all user-role
     * rows of the role under items.
     */
    public HrApiResponse getRoleDimsByRoleNumber(String roleNumber) {
        DynamicObject role = role(roleNumber);
        if (role == null) {
            return fail("角色不存在: " + roleNumber);
        }
        List<Map<String, Object>> dims = roleDims(role);
        dims.forEach(dim -> dim.put("isOriginal", "false"));
        return success(row("data", dims, "items", query(USER_ROLE, eq("role", role.getPkValue()))));
    }

    private static List<Map<String, Object>> roleDims(DynamicObject role) {
        return query("hrcs_roledim", eq("role", role.getPkValue())).stream()
                .map(dim -> row("ctrlDim", dim.get("ctrldim"), "value", dim.get("value"), "label", dim.get("label")))
                .collect(Collectors.toList());
    }

    public HrApiResponse createPermFile(Long userId, Long roleId, LocaleString fileName) {
        // Stores the locale value of the given name, with no dates.
        return success(file(userId, roleId, fileName.getLocaleValue(), null, null).getPkValue());
    }

    private static DynamicObject file(Object userId, Object roleId, String name, Object start, Object end) {
        return EntityStore.save(FILE, row("user", userId, "role", roleId, "name", name, "effstartdate", start, "effenddate", end));
    }

    /**
     * Handles only user-role rows without a permission file: each gets a new file named after its
     * role and carrying the row's dates, and the file's key is saved back on the row. Linked rows
     * no longer match, so a second run creates no further files for them; the count returned is of
     * rows linked.
     */
    public HrApiResponse syncPermFiles(List<Long> userIds) {
        DynamicObjectCollection userRoles = query(USER_ROLE, new QFilter("user", "in", userIds)
                .and(eq("permfile", null)));
        for (DynamicObject userRole : userRoles) {
            String name = first(ROLE, eq("id", userRole.get("role")), null).getString("name");
            userRole.set("permfile", file(userRole.get("user"), userRole.get("role"), name, userRole.get("effstartdate"),
                    userRole.get("effenddate")).getPkValue());
            EntityStore.save(USER_ROLE, userRole);
        }
        return success(userRoles.size());
    }

    /**
     * Sets the same start and end dates on the file and on every user-role row linked to it. The
     * file is added to the collection and told apart by identity so it is saved to the file
     * entity, and the count includes it, so a file with two linked rows returns 3.
     */
    public HrApiResponse delayUserRoleByRelatId(Long fileId, Date newEffectiveDate, Date newExpireDate) {
        DynamicObject file = first(FILE, eq("id", fileId), null);
        if (file == null) {
            return fail("权限文件不存在: " + fileId);
        }
        DynamicObjectCollection rows = query(USER_ROLE, eq("permfile", fileId));
        rows.add(file);
        for (DynamicObject row : rows) {
            row.set("effstartdate", newEffectiveDate);
            row.set("effenddate", newExpireDate);
            EntityStore.save(row == file ? FILE : USER_ROLE, row);
        }
        return success(rows.size());
    }

    public HrApiResponse deleteUserRoleByRelatId(Long fileId) {
        // The file delete decides the outcome; the response then carries how many linked user-role
        // rows were deleted.
        if (EntityStore.delete(FILE, eq("id", fileId)) == 0) {
            return fail("权限文件不存在: " + fileId);
        }
        return success(EntityStore.delete(USER_ROLE, eq("permfile", fileId)));
    }

    /**
     * Copies each of the source user's rows in the source group to the target user and group. An
     * end that is missing or later than maxLimitDate is cut to it, and a row whose end then falls
     * before minLimitDate is skipped; with limits day 1 to day 31, an end on day 45 becomes day
     * 31. The map gives copied role ids and end dates, the later row winning for a repeated role.
     */
    public Map<String, Object> copyUserRole(long sourceUserId, long targetUserId, long sourceDataPermGroupId, long targetDataPermGroupId,
            Date minLimitDate, Date maxLimitDate) {
        Map<String, Date> targetRoleList = new LinkedHashMap<>();
        for (DynamicObject source : query(USER_ROLE, eq("user", sourceUserId)
                .and(eq("permgroup", sourceDataPermGroupId)))) {
            Date end = (Date) source.get("effenddate");
            if (maxLimitDate != null && (end == null || end.after(maxLimitDate))) {
                end = maxLimitDate;
            }
            if (minLimitDate == null || end == null || !end.before(minLimitDate)) {
                assign(targetUserId, source.get("role"), (Date) source.get("effstartdate"), end, source.get("bucadata"), targetDataPermGroupId);
                targetRoleList.put(source.getString("role"), end);
            }
        }
        return row("targetRoleList", targetRoleList);
    }

    public boolean clearAllPermCache() {
        // Emptying the set brings every entity back under control lookups.
        noCtrlPermEntities.clear();
        return true;
    }

    public boolean addNoCtrlPermEntitysToCache(List<String> noCtrlPermEntitys) {
        noCtrlPermEntities.addAll(noCtrlPermEntitys);
        return true;
    }

    public boolean createEntityCtrl(List<DynamicObject> configs) {
        // Saves each configuration as a control row and reports true.
        configs.forEach(config -> EntityStore.save(CTRL, config));
        return true;
    }

    private static DynamicObject role(String number) {
        return first(ROLE, eq("number", number), null);
    }

    public HrApiResponse testUserAssignRole(Long userId, String roleNumber, Date effectiveStartDate, Date effectiveEndDate,
            boolean bTransException, Map<Long, Map> categoryDataMap, Long dataPermGroupId) {
        // Converts the raw category maps to typed parameters before the normal assignment.
        return userAssignRole(userId, roleNumber, effectiveStartDate, effectiveEndDate, bTransException,
                categories(categoryDataMap), dataPermGroupId);
    }

    public HrApiResponse testBatchUserAssignRole(List<Map> userRoleList) {
        // Each raw map needs userId, roleNumber, effectiveStartDate, effectiveEndDate,
        // categoryDataMap and dataPermGroupId, cast to the bean's types.
        return batchUserAssignRole(userRoleList.stream().map(map -> new UserRoleBatchAssignBean((Long) map.get("userId"),
                (String) map.get("roleNumber"), (Date) map.get("effectiveStartDate"), (Date) map.get("effectiveEndDate"),
                categories((Map<Long, Map>) map.get("categoryDataMap")), (Long) map.get("dataPermGroupId")))
                .collect(Collectors.toList()));
    }

    public HrApiResponse testBatchDeleteUserRole(List<Map> userRoleList) {
        return batchDeleteUserRole(userRoleList.stream().map(map -> Triple.of((Long) map.get("userId"),
                (String) map.get("roleNumber"), (Long) map.get("dataPermGroupId"))).collect(Collectors.toList()));
    }

    /**
     * Each inner map supplies orgIds and includeSub; includeSub counts as true only when it is
     * Boolean.TRUE, so a missing or string value gives false.
     */
    private static Map<Long, UserBucaPermDataParam> categories(Map<Long, Map> categoryDataMap) {
        Map<Long, UserBucaPermDataParam> categories = new HashMap<>();
        categoryDataMap.forEach((category, map) -> categories.put(category,
                new UserBucaPermDataParam((List<Long>) map.get("orgIds"), Boolean.TRUE.equals(map.get("includeSub")))));
        return categories;
    }
}
