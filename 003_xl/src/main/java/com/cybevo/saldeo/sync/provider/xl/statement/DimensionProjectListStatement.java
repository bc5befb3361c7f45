/*
 * Builds one "Projekt" enum dimension from the project tree in PrjStruktura. It walks the tree
 * from an artificial root with id 0, running one parent-number query per node, and chains names
 * through the hierarchy so each value carries its ancestors' names joined by dots. The whole tree
 * is always read; only afterwards are values whose id is not above the stored projectLastId
 * dropped, and the highest kept id is written back to the provider parameters. Each per-node
 * statement and result set is closed before recursion goes deeper, so at most one is open at a
 * time. The result is a single-element list.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionType;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallbackList;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionProjectListStatement extends XlStatementCallbackList<XlDimension> {

    private static final Logger LOG = LoggerFactory.getLogger(DimensionProjectListStatement.class);

    public static final String PROJECT_LAST_ID_KEY = "projectLastId";

    private static final String PROJECT_DIMENSION_NAME = "Projekt";
    private static final String PROJECT_DIMENSION_DESC = "Projekty zsynchronizowane z programu Comarch ERP XL Vateri";
    private static final String PROJECTS_QUERY =
            "SELECT PRJ_GIDNumer, PRJ_Kod, PRJ_Nazwa, PRJ_Opis FROM [%s].cdn.PrjStruktura WHERE PRJ_GRONumer = ? ORDER BY PRJ_GIDNumer";

    private final Connection connection;

    private final String companyProgramId;

    private final ProviderParameters parameters;

    private final XlConnectionParameter connectionParameter;

    private final String query;

    public DimensionProjectListStatement(Connection connection, String companyProgramId, ProviderParameters
            parameters, XlConnectionParameter connectionParameter) {
        this.connection = connection;
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
        this.connectionParameter = connectionParameter;
        // Formatted once with the company database name; the parent number stays a bound
        // parameter, so the same text is prepared for every node.
        this.query = String.format(PROJECTS_QUERY, companyProgramId);
    }

    /**
     * Retrieves subprojects beginning from the top level until lowest level (lowest children) through recursive calls.
     * Only these projects are retrieved which have id greater than provider parameter lastId - projectLastId.
     * This parameter is updated at the end of this method.
     * The name construction policy for projects is as follows:
     * <p>For example, if there are three levels of projects: p1 - p1.1 - p1.1.1, then each project has such name:
     * <ul>
     *     <li>p1 - name = p1</li>
     *     <li>p1.1 - name = p1.name</li>
     *     <li>p1.1.1 - name = p1.1.name</li>
     * </ul>
     * </p>
     */
    @Override
    protected List<XlDimension> callback(StatementContext ctx) throws SQLException, XlProviderException {
        XlDimension project = createProject();

        // Rows whose parent number is 0 are children of this root, and because the root has no
        // name, their values keep their plain names.
        XlDimensionValue rootOfProjects = initializeProjectsRootArtificialObject();

        List<XlDimensionValue> subProjects = getSubProjects(rootOfProjects);
        List<XlDimensionValue> filteredSubProjects = new LinkedList<XlDimensionValue>();
        // The lastId filter does not limit the queries; every node is fetched and then compared
        // with the stored lastId in memory.
        Integer lastId = appendFilteredSubProjectsByLastId(subProjects, filteredSubProjects);

        // A null result means no positive id is known, so the stored parameter is left as it was.
        if (lastId != null) {
            LOG.debug("Saving new projectLastId = {}", lastId.toString());
            parameters.put(PROJECT_LAST_ID_KEY, lastId.toString());
        }

        project.setValues(filteredSubProjects);

        List<XlDimension> projects = new ArrayList<>(1);
        projects.add(project);

        return projects;
    }

    private XlDimension createProject() {
        XlDimension project = new XlDimension();
        project.setName(PROJECT_DIMENSION_NAME);
        project.setDescription(PROJECT_DIMENSION_DESC);
        project.setType(DimensionType.ENUM);
        return project;
    }

    private XlDimensionValue initializeProjectsRootArtificialObject() {
        XlDimensionValue rootOfProjects = new XlDimensionValue();
        rootOfProjects.setProgramId(0);
        return rootOfProjects;
    }

    /**
     * Direct children come first, then the results of recursing into each child in turn. For
     * example, root children A and B with A1 under A give [A, B, A1]. Rows skipped for a blank
     * code or name are not recursed into, so their descendants never appear.
     */
    private List<XlDimensionValue> getSubProjects(XlDimensionValue parent) throws SQLException {
        List<XlDimensionValue> subProjects = getSubProjectsForParent(parent);
        List<XlDimensionValue> childrenSubProjects = new LinkedList<XlDimensionValue>();
        for (XlDimensionValue subProject : subProjects) {
            childrenSubProjects.addAll(getSubProjects(subProject));
        }
        //append found children subprojects to those which are in parent subprojects list
        subProjects.addAll(childrenSubProjects);
        return subProjects;
    }

    private Integer appendFilteredSubProjectsByLastId(List<XlDimensionValue> subProjects,
                                                     List<XlDimensionValue> filteredSubProjects){
        Integer lastId = XlProviderUtils.getLastId(parameters, PROJECT_LAST_ID_KEY, companyProgramId);

        LOG.debug("Filtering fetched projects by lastId = {}", lastId.toString());
        for (XlDimensionValue subProject : subProjects) {
            // The comparison is strictly greater, so the project whose id equals the stored value
            // counts as already synchronized and is dropped.
            if (subProject.getProgramId() > lastId) {
                filteredSubProjects.add(subProject);
            }
        }
        // The new lastId is the highest kept id, whatever the traversal order. For example, kept
        // ids 5, 9, 7 give 9. With nothing kept, the previous value stays.
        lastId = filteredSubProjects.stream().mapToInt(XlDimensionValue::getProgramId).max().orElse(lastId);
        LOG.debug("Filtering results - amount of projects: before filtering = {}, after filtering = {}",
                subProjects.size(), filteredSubProjects.size());

        // Null is returned when the maximum is zero or below, for example when nothing is stored
        // and nothing is kept, which keeps callback from writing a parameter.
        return lastId > 0 ? lastId : null;
    }

    private List<XlDimensionValue> getSubProjectsForParent(XlDimensionValue parent) throws SQLException {
        List<XlDimensionValue> subProjects = new LinkedList<XlDimensionValue>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOG.debug("Creating subprojects for parent {}", parent.toString());
        try {
            // The statement is prepared, read to the end and closed within this call, and
            // recursion starts only after it returns.
            ps = connection.prepareStatement(query);
            // Binds the parent's program id to PRJ_GRONumer; for the root this is 0.
            ps.setInt(1, parent.getProgramId());
            rs = ps.executeQuery();

            while (rs.next()) {
                Integer id = rs.getInt(1);
                String code = rs.getString(2);
                String name = rs.getString(3);
                String desc = rs.getString(4);

                // Both code and name are required; a blank one drops the row and its whole
                // subtree.
                if (StringUtils.isBlank(code) || StringUtils.isBlank(name)) {
                    LOG.debug("Project has empty name or code - skippping; name={}, code={}", String.valueOf(name),
                            String.valueOf(code));
                    continue;
                }

                // Example: parent name "Budowa" and row name "Etap1" give "Budowa.Etap1"; the code
                // stays the PRJ_Kod value as read.
                XlDimensionValue project = getSubProject(parent, id, code, name, desc);
                subProjects.add(project);
                LOG.debug("Created and appended subproject {}", project.toString());
            }
        } catch (SQLException e) {
            // The error is logged at debug with the parent id and rethrown; the finally block
            // still closes the objects.
            LOG.debug("Error when creating subprojects for parent id=" + parent.getProgramId().toString(), e);
            throw e;
        } finally {
            closeSqlObjects(ps, rs);
        }
        if (subProjects.isEmpty()) {
            LOG.debug("Parent doesn't have any subprojects.");
        }

        return subProjects;
    }

    private XlDimensionValue getSubProject(final XlDimensionValue parent, final Integer id, final String code,
                                           final String name, final String desc) {
        XlDimensionValue project = new XlDimensionValue();
        project.setCode(code);
        if (StringUtils.isBlank(parent.getName())) {
            project.setName(name);
        } else {
            project.setName(parent.getName() + "." + name);
        }
        project.setDescription(desc);
        project.setProgramId(id);

        return project;
    }

    /**
     * The result set is closed before its statement; a close error is only logged at debug, so it
     * cannot replace the query result or the exception being thrown.
     */
    private void closeSqlObjects(PreparedStatement ps, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            LOG.debug("Error when closing preparedStatement/rsultSet object", e);
        }
    }
}
