/*
 * Reads the whole saldeo_categories table of one company database, with no filter or paging, and
 * maps each row to a Category. While reading, it concatenates each row's id, last_update, name,
 * description, program id and extra-column values into one string. countHash turns that string
 * into a fingerprint. updateParameters compares the fingerprint with the previous one held under
 * md5Last and records the new one in the result. When it reports a match, the category list is
 * emptied so that unchanged data is not passed on.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.category.Category;
import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlModificationCommonStatementCallback;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryListStatement extends MssqlModificationCommonStatementCallback<ProviderParametersWithCategories> {
    
    /**
     * The full, fixed ordering keeps the concatenated string in the same order on every call, so
     * unchanged data yields the same hash.
     */
    private static final String QUERY = "SELECT * from [%s].dbo.saldeo_categories order by id, category_name, category_description, category_program_id asc";
    /**
     * The code reads these columns by index (0 id, 1 name, 2 description, 3 program id, 4 last
     * update). The same indices fix the order in which values enter the hash string.
     */
    private static final List<String> COLUMN_NAMES_COMMON = Arrays.asList("id", "category_name", "category_description", "category_program_id", "last_update");
    public static final Logger LOG = LoggerFactory.getLogger(CategoryListStatement.class);
    private String companyProgramId;
    private Connection connection;

    public CategoryListStatement(Connection con, String companyProgramId, ProviderParameters parameters) {
        super(parameters);
        this.connection = con;
        this.companyProgramId = companyProgramId;
    } 
    
    @Override
    protected ProviderParametersWithCategories callback() throws SQLException, MssqlProviderException {
        ProviderParametersWithCategories result = new ProviderParametersWithCategories();
        
        String query = String.format(QUERY, companyProgramId);
        
        LOG.debug("Executing query: {}", query);        
        
        // md5Last carries the hash from the previous call, and it is logged here only when
        // present.
        if(parameters != null && StringUtils.isNotBlank(parameters.get("md5Last"))){
            LOG.debug(this.companyProgramId + "; PARAMETERS ON START; md5Last: [" +  StringUtils.trimToEmpty(parameters.get("md5Last")) + "]");
        }
        
        ps = connection.prepareStatement(query);
         resultSet = ps.executeQuery();
         // This is called after executeQuery and is given the common columns. When it returns any
         // names, each row also gets a program-parameter map.
         List<String> programParametersColumns = getProgramParametersColumnNames(COLUMN_NAMES_COMMON);
         List<Category> categories = new LinkedList<>();      
         StringBuilder resultStringBuilder = new StringBuilder();
         
            while(resultSet.next()){
                Category category = new Category();
                
                String name = StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(1)));
                String desc = StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(2)));
                String programId = StringUtils.trimToNull(resultSet.getString(COLUMN_NAMES_COMMON.get(3)));
                
                category.setName(name);
                category.setDescription(desc);
                category.setCategoryProgramId(programId);
                
                // StringBuilder.append writes a null String as the text "null", so NULL values
                // still add to the fingerprint. Changing what is appended, or its order, changes
                // every hash and makes the next comparison report a difference.
                resultStringBuilder.append(resultSet.getString(COLUMN_NAMES_COMMON.get(0)));
                resultStringBuilder.append(resultSet.getString(COLUMN_NAMES_COMMON.get(4)));               
                resultStringBuilder.append(name);
                resultStringBuilder.append(desc);                
                resultStringBuilder.append(programId);
                
                if(!programParametersColumns.isEmpty()){
                    MssqlCategoryProgramParameter programParameters  = new MssqlCategoryProgramParameter();
                    category.setProgramParameters((ProgramParameters) getProgramParameters(programParameters, programParametersColumns));
                    // Extra-column values are appended after the fixed columns, taken from the map
                    // that getProgramParameters filled.
                    for(String parameter: programParameters.values()){
                        resultStringBuilder.append(parameter);
                    }
                }
                categories.add(category);          
            }       
        
            // hashtext stays null when hashing fails, and that null is still passed on to
            // updateParameters.
            String hashtext = null;            
            try {
                hashtext = countHash(resultStringBuilder);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                LOG.error("Unable to count md5 " + e.getMessage(), e);
            }
            result.setCategories(categories);
            LOG.debug(this.companyProgramId + "; Found categories size: {} ", categories.size());            
            
            // A true result means the new hash equals md5Last. The categories are then replaced
            // with an empty list, while the result's parameters still hold the hash.
            if(updateParameters(result, hashtext, parameters)){               
                LOG.debug("There were " + result.getCategories().size() + " categories and md5 are the same. Categories are cleared.");
                result.setCategories(Collections.<Category>emptyList());
            }
            
            if(result.getParameters() != null){
                LOG.debug(this.companyProgramId + "; PARAMETERS ON END; md5Last: [" + StringUtils.trimToEmpty(result.getParameters().get("md5Last")) + "]");
            }
        return result;
    }
    
    /**
     * Program parameters for one category, keyed by column name.
     */
    public class MssqlCategoryProgramParameter extends HashMap<String, String> implements ProgramParameters{}

    @Override
    protected String getEntryIdColumnName() {
        // The id column name comes from index 0 of the common list, so this stays consistent with
        // the mapping above.
        return COLUMN_NAMES_COMMON.get(0);       
    } 
    
}
