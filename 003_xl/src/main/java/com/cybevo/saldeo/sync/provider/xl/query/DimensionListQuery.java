/*
 * Builds one combined list of dimensions from an XL database connection by running a series of
 * statements in a fixed order and appending each non-empty result to a single
 * ProviderParametersWithDimensions. Generic dimensions and their values come first, grouped by
 * DimensionAggregator, then projects, cost structures, locations and series are appended after
 * them. Every statement is built with the same parameters object, and the resume markers returned
 * beside the dimensions are read from that object after the matching statement has run. The
 * result's lastId starts from the incoming lastId and is raised to the highest program id among
 * the generic dimension values.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.Dimension;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.QueryParameters;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionCostStructureStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionListStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionLocationStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionProjectListStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionSeriesStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.DimensionValueListStatement;
import com.cybevo.saldeo.sync.provider.xl.util.DimensionAggregator;
import com.cybevo.saldeo.sync.provider.xl.util.XlApiConverter;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DimensionListQuery extends XlConnectionCallback<ProviderParametersWithDimensions> {

    /**
     * Never null after construction, because the constructor substitutes an empty instance for a
     * null argument.
     */
    private final ProviderParameters parameters;
    private final String companyProgramId;

    public DimensionListQuery(XlConnectionParameter connectionParameter, String companyProgramId, ProviderParameters parameters) {
        super(connectionParameter);
        if (parameters == null) {
            this.parameters = ProviderParameters.newInstance(new HashMap<String, String>());
        } else {
            this.parameters = parameters;
        }
        // Written before any statement exists, so every statement built in callback receives
        // ROOT_NAME_APPENDABLE set to NO, and any value already under that key is overwritten.
        this.parameters.getParameters().put(QueryParameters.ROOT_NAME_APPENDABLE.name(), QueryParameters.NO.name());
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithDimensions callback(Connection connection) throws XlProviderException {

        final ProviderParametersWithDimensions dto;

        List<XlDimension> dimensions = new DimensionListStatement(connection, parameters, connectionParameter, companyProgramId).execute();
        // When no generic dimensions exist, the dimension list is left null and the incoming
        // lastId is passed through unchanged; the null check before each later append depends on
        // this.
        if (dimensions.isEmpty()) {
            dto = new ProviderParametersWithDimensions();
            dto.setLastId(parameters.getLastId());
        } else {
            // Values are fetched only when there are dimensions to attach them to, and the
            // aggregator groups them onto their owning dimensions before serializing.
            List<XlDimensionValue> dimensionValues = new DimensionValueListStatement(connection, parameters, connectionParameter, companyProgramId).execute();
            DimensionAggregator aggregator = DimensionAggregator.create(dimensions);
            aggregator.groupDimensionValues(dimensionValues);
            dto = serializeValues(aggregator);
        }

        List<XlDimension> projects = new DimensionProjectListStatement(connection, companyProgramId, parameters, connectionParameter).execute();
        // Only the first project dimension is checked for values; when it has none, nothing from
        // this statement is added.
        if (!projects.get(0).getValues().isEmpty()) {
            List<Dimension> projectDimensions = XlApiConverter.toApiDimensions(projects);
            if (dto.getDimensions() == null) {
                dto.setDimensions(projectDimensions);
            } else {
                dto.getDimensions().addAll(projectDimensions);
            }
        }
        // Read from parameters after the project statement ran, so the marker reflects the shared
        // parameters as that statement left them.
        dto.put("projectLastId", parameters.get("projectLastId"));

        XlDimension costStructures = new DimensionCostStructureStatement(connection, connectionParameter, parameters, companyProgramId).execute();
        // A null result is treated the same as one with no values.
        if (costStructures != null && !costStructures.getValues().isEmpty()) {
            List<Dimension> costStructureDimensions = XlApiConverter.toApiDimensions(Arrays.asList(costStructures));
            if (dto.getDimensions() == null) {
                dto.setDimensions(costStructureDimensions);
            } else {
                dto.getDimensions().addAll(costStructureDimensions);
            }
        }
        dto.put("costStructureLastId", parameters.get("costStructureLastId"));
        dto.put("costStructureLastUpdate", parameters.get("costStructureLastUpdate"));

        XlDimension locations = new DimensionLocationStatement(connection, connectionParameter, parameters, companyProgramId).execute();
        if (!locations.getValues().isEmpty()) {
            List<Dimension> locationDimensions = XlApiConverter.toApiDimensions(Arrays.asList(locations));
            if (dto.getDimensions() == null) {
                dto.setDimensions(locationDimensions);
            } else {
                dto.getDimensions().addAll(locationDimensions);
            }
        }
        dto.put("locationLastId", parameters.get("locationLastId"));
        dto.put("locationLastUpdate", parameters.get("locationLastUpdate"));

        XlDimension series = new DimensionSeriesStatement(connection, connectionParameter, parameters, companyProgramId).execute();
        if (!series.getValues().isEmpty()) {
            List<Dimension> seriesDimensions = XlApiConverter.toApiDimensions(Arrays.asList(series));
            if (dto.getDimensions() == null) {
                dto.setDimensions(seriesDimensions);
            } else {
                dto.getDimensions().addAll(seriesDimensions);
            }
        }
        dto.put("seriesLastId", parameters.get("seriesLastId"));
        dto.put("seriesLastUpdate", parameters.get("seriesLastUpdate"));

        // Dimensions end up ordered generic, project, cost structure, location, series, because
        // each append goes to the end of the list.
        return dto;
    }

    /**
     * Turns aggregated dimensions into the API form, keeping only dimensions that received at
     * least one value and computing the new lastId from those same dimensions.
     */
    private ProviderParametersWithDimensions serializeValues(DimensionAggregator aggregator) {
        final List<XlDimension> dimensionsWithValues = getDimensionsWithValues(aggregator);
        final List<Dimension> dimensions = XlApiConverter.toApiDimensions(dimensionsWithValues);
        final Integer lastId = getLastProgramIdFromDimensionValues(dimensionsWithValues);
        final ProviderParametersWithDimensions dto = new ProviderParametersWithDimensions();
        dto.setDimensions(dimensions);
        dto.setLastId(lastId != null ? lastId.toString() : null);
        return dto;
    }

    /**
     * Returns a new list in aggregator order; dimensions with an empty value list are dropped, so
     * they appear neither in the output nor in the lastId scan.
     */
    private List<XlDimension> getDimensionsWithValues(DimensionAggregator aggregator) {
        List<XlDimension> notEmptyDimensions = new LinkedList<>();

        for (XlDimension dimension : aggregator.getDimensions()) {
            if (!dimension.getValues().isEmpty()) {
                notEmptyDimensions.add(dimension);
            }
        }
        return notEmptyDimensions;
    }

    /**
     * Get last id of dimension values retrieved from DB.
     *
     * @return dimension id.
     */
    private Integer getLastProgramIdFromDimensionValues(List<XlDimension> dimensionsWithValues) {
        Integer lastId;

        // A blank stored lastId starts the scan at 0, while a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (parameters == null || StringUtils.isBlank(parameters.getLastId())) {
            lastId = 0;
        } else {
            lastId = Integer.parseInt(parameters.getLastId());
        }

        for (XlDimension dimension : dimensionsWithValues) {
            for (XlDimensionValue dimensionValue : dimension.getValues()) {
                // Keeps the highest program id. For example, a stored lastId of "40" and value ids
                // 12 and 57 give 57, but with ids 12 and 30 the result stays 40.
                if (dimensionValue.getProgramId() > lastId) {
                    lastId = dimensionValue.getProgramId();
                }
            }
        }

        // 0 is reported as null, so a blank stored lastId with no positive program ids yields no
        // lastId at all.
        return lastId == 0 ? null : lastId;
    }
}
