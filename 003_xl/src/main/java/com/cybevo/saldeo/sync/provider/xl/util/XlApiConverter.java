/*
 * Maps the XL domain objects to the common API types. The methods convert dimensions together with
 * their values, documents with a formatted accounting number, and the values of main-category
 * dimensions into a flat category list. Dimension values and categories build their program id the
 * same way: for CODES_PLAN values the code is appended after a dot, otherwise the numeric id is
 * used alone. Each method returns a new list in input order.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.commons.domain.category.Category;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.Dimension;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionValue;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.DocumentSync;
import com.cybevo.saldeo.sync.provider.xl.domain.DocumentAccountingNumberFormatter;
import com.cybevo.saldeo.sync.provider.xl.domain.ProgramDocument;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;

import java.util.ArrayList;
import java.util.List;

public abstract class XlApiConverter {

    /**
     * Joins the numeric program id and the code in composite ids. For example, id 12 and code
     * "401" give "12.401".
     */
    private static final String SEPARATOR = ".";

    public static List<Dimension> toApiDimensions(List<XlDimension> dimensions) {
        List<Dimension> apiDimensions = new ArrayList<Dimension>(dimensions.size());
        for (XlDimension dimension : dimensions) {
            Dimension apiDimension = new Dimension();
            // The XL name becomes the API code and the XL description becomes the API name.
            apiDimension.setCode(dimension.getName());
            apiDimension.setName(dimension.getDescription());
            apiDimension.setType(dimension.getType());
            apiDimension.setValues(toApiDimensionValues(dimension));
            apiDimensions.add(apiDimension);
        }
        return apiDimensions;
    }

    public static List<DimensionValue> toApiDimensionValues(XlDimension dimension) {
        List<DimensionValue> dvValues = new ArrayList<DimensionValue>(dimension.getValues().size());
        for (XlDimensionValue value : dimension.getValues()) {
            DimensionValue dv = new DimensionValue();
            dv.setCode(value.getName());
            dv.setDescription(value.getDescription());
            // Several CODES_PLAN values can share a program id, so the code is appended to keep
            // the ids distinct. Other types use the bare id.
            if (value.getType() == XlDimensionValue.Type.CODES_PLAN) {
                dv.setProgramId(value.getProgramId().toString() + SEPARATOR + value.getCode());
            } else {
                dv.setProgramId(value.getProgramId().toString());
            }
            // The raw code is also kept separately, whatever the value's type.
            dv.setAdditionalCode(value.getCode());
            dvValues.add(dv);
        }
        return dvValues;
    }

    /**
     * The accounting number comes from the formatter, so the same document can be rendered in
     * different styles depending on the formatter passed in.
     */
    public static List<DocumentSync> toApiDocuments(List<ProgramDocument> documents, DocumentAccountingNumberFormatter accountingNumberFormatter) {
        List<DocumentSync> documentsToSynchronize = new ArrayList<DocumentSync>(documents.size());
        for (ProgramDocument document : documents) {
            DocumentSync ds = new DocumentSync();
            ds.setGuid(document.getGid());
            ds.setDocumentNumber(document.getDocumentNumber());
            ds.setDescription(document.getDocumentDescription());
            ds.setContractorProgramId(document.getContractorProgramId());
            ds.setNumberingType(document.getType());
            ds.setAccountDocumentNumber(accountingNumberFormatter.format(document));
            ds.setSaldeoId(document.getSaldeoId());
            documentsToSynchronize.add(ds);
        }
        return documentsToSynchronize;
    }

    /**
     * Only the values become categories; the dimensions themselves add no entry. Two dimensions
     * with three values each give six categories.
     */
    public static List<Category> toApiCategories(List<XlDimension> mainCategories) {
        List<Category> apiCategories = new ArrayList<Category>(mainCategories.size());
        for (XlDimension dimension : mainCategories) {
            for (XlDimensionValue value : dimension.getValues()) {
                Category category = new Category();
                category.setName(value.getName());
                category.setDescription(value.getDescription());
                if (value.getType() == XlDimensionValue.Type.CODES_PLAN) {
                    category.setCategoryProgramId(value.getProgramId().toString() + SEPARATOR + value.getCode());
                } else {
                    category.setCategoryProgramId(value.getProgramId().toString());
                }
                apiCategories.add(category);
            }
        }
        return apiCategories;
    }
}
