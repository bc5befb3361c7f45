/*
 * Loads the category dimensions and their values for one company and returns them with a resume id
 * and a codes-plan timestamp. callback first reads the codes plan's last update from the database.
 * When that is newer than the "codePlanLastUpdate" carried in the parameters, it clears lastId to
 * force a full synchronization. It then lists the main dimensions, loads their values, expands
 * codes-plan values through DimensionValueMaterializer, and groups them per dimension with
 * DimensionAggregator. The non-empty dimensions become API categories sorted by program id, and
 * the database timestamp is written back so the next call can compare against it.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.category.Category;
import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.DimensionValueMaterializer;
import com.cybevo.saldeo.sync.provider.xl.domain.QueryParameters;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.statement.CategoryDimensionListStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.CategoryDimensionValueListStatement;
import com.cybevo.saldeo.sync.provider.xl.statement.CodesPlanLastUpdateStatement;
import com.cybevo.saldeo.sync.provider.xl.util.DimensionAggregator;
import com.cybevo.saldeo.sync.provider.xl.util.XlApiConverter;

import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryListQuery extends XlConnectionCallback<ProviderParametersWithCategories> {

    private static final Logger LOG = LoggerFactory.getLogger(CategoryListQuery.class);

    final ProviderParameters parameters;

    final String companyProgramId;

    /**
     * A null parameters argument is replaced by an empty map, so later code reads parameters
     * without null checks. The ROOT_NAME_APPENDABLE flag, set to YES, is written into the map from
     * getParameters, so every statement built from this parameters object sees it.
     */
    public CategoryListQuery(final XlConnectionParameter connectionParameter, final String companyProgramId, final ProviderParameters parameters) {
        super(connectionParameter);
        if (parameters == null) {
            this.parameters = ProviderParameters.newInstance(new HashMap<String, String>());
        } else {
            this.parameters = parameters;
        }
        this.parameters.getParameters().put(QueryParameters.ROOT_NAME_APPENDABLE.name(), QueryParameters.YES.name());
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithCategories callback(final Connection connection) throws XlProviderException {
        final Integer lastCodePlanUpdateFromDb = new CodesPlanLastUpdateStatement(connection, connectionParameter, companyProgramId).execute();
        // Example: cached "5" with database value 7 clears lastId, while cached "7" with database
        // value 7 keeps it. A missing key skips the check, and a non-numeric cached value makes
        // parseInt throw NumberFormatException.
        if (parameters.getParameters().containsKey("codePlanLastUpdate")) {
            final Integer lastCodePlanUpdate = Integer.parseInt(parameters.getParameters().get("codePlanLastUpdate"));
            if (lastCodePlanUpdateFromDb > lastCodePlanUpdate) {
                LOG.debug("[CompanyProgramId={}] Code plan has benn changed (value from cache={}, value from db={}). Performing full synchronization...",
                    companyProgramId, lastCodePlanUpdate.toString(), lastCodePlanUpdateFromDb.toString());
                parameters.setLastId(null);
            }
        }
        ProviderParametersWithCategories dto = null;
        final List<XlDimension> mainCategories = new CategoryDimensionListStatement(connection, parameters, connectionParameter, companyProgramId)
            .execute();
        // With no main dimensions, no values are loaded and the returned lastId is the incoming
        // one, which may be null after a codes-plan change.
        if (mainCategories.isEmpty()) {
            dto = new ProviderParametersWithCategories();
            dto.setLastId(parameters.getLastId());
        } else {
            List<XlDimensionValue> categories = new CategoryDimensionValueListStatement(connection, parameters, connectionParameter,
                companyProgramId).execute();
            final DimensionValueMaterializer materializer = new DimensionValueMaterializer(connection, parameters, connectionParameter, companyProgramId);
            categories = materializer.materialize(categories);
            final DimensionAggregator aggregator = DimensionAggregator.create(mainCategories);
            aggregator.groupDimensionValues(categories);
            dto = serializeValues(aggregator);
            Collections.sort(dto.getCategories(), Comparator.comparing(Category::getCategoryProgramId));
        }
        
        // Written in both branches so the next call's parameters can carry this value back as
        // codePlanLastUpdate.
        dto.getParameters().put("codePlanLastUpdate", lastCodePlanUpdateFromDb.toString());
        return dto;
    }

    private ProviderParametersWithCategories serializeValues(final DimensionAggregator aggregator) {
        final List<XlDimension> mainCategoriesWithValues = getMainCategoryWithValues(aggregator);
        final List<Category> categories = XlApiConverter.toApiCategories(mainCategoriesWithValues);
        final Integer lastId = getLastProgramIdFromDimensionValues(mainCategoriesWithValues);
        final ProviderParametersWithCategories dto = new ProviderParametersWithCategories();
        dto.setCategories(categories);
        dto.setLastId(lastId != null ? lastId.toString() : null);
        return dto;
    }

    /**
     * Drops dimensions left with no values after grouping, so they are neither converted nor
     * scanned for the last id.
     */
    private List<XlDimension> getMainCategoryWithValues(final DimensionAggregator aggregator) {
        final List<XlDimension> notEmptyMainCategories = new LinkedList<XlDimension>();
        for (final XlDimension mainCategory : aggregator.getDimensions()) {
            if (!mainCategory.getValues().isEmpty()) {
                notEmptyMainCategories.add(mainCategory);
            }
        }
        return notEmptyMainCategories;
    }

    /**
     * Returns the larger of the incoming lastId (0 when blank) and the highest value program id.
     * Example: lastId "10" with values 4 and 12 gives 12. A blank lastId with no positive program
     * id gives null, because 0 is mapped to null, and a non-numeric lastId makes parseInt throw.
     */
    private Integer getLastProgramIdFromDimensionValues(final List<XlDimension> mainCategoriesWithValues) {
        Integer lastId;
        if (parameters == null || StringUtils.isBlank(parameters.getLastId())) {
            lastId = 0;
        } else {
            lastId = Integer.parseInt(parameters.getLastId());
        }
        for (final XlDimension mainCategory : mainCategoriesWithValues) {
            for (final XlDimensionValue categoryValue : mainCategory.getValues()) {
                if (categoryValue.getProgramId() > lastId) {
                    lastId = categoryValue.getProgramId();
                }
            }
        }
        return lastId == 0 ? null : lastId;
    }

}
