/*
 * Reads database and contractor settings from a property map and builds one shared
 * XlConnectionParameter. It then serves each supported sync operation by creating a fresh query
 * object over that parameter and executing it. The constructor is the only place the connection
 * parameter and contractor types are set, and every operation method reads them afterwards. Every
 * query's XlProviderException is rethrown as the exception type the AbstractProvider contract
 * declares for that method.
 */
package com.cybevo.saldeo.sync.provider.xl;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;
import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.FetchSizeParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderSupportOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderVersion;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyDetails;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.query.CategoryListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.CompanyDetailsQuery;
import com.cybevo.saldeo.sync.provider.xl.query.CompanyListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.ContractorListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.DimensionListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.DocumentSyncListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.PaymentMethodListQuery;
import com.cybevo.saldeo.sync.provider.xl.query.ReadSourceVersionQuery;
import com.cybevo.saldeo.sync.provider.xl.query.RegisterListQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider giving access to Comarch XL.
 * 
 */
public class XlProvider extends AbstractProvider {

	static final Logger LOG = LoggerFactory.getLogger(XlProvider.class);
	
	/**
	 * Returned as the provider name for every company, whatever company id is passed in.
	 */
	private static final String			COMARCH_XL					= "COMARCH_XL_VATERI";
	/**
	 * One set of operations serves two purposes: it is reported to callers, and the constructor
	 * passes it to FetchSizeParameters.
	 */
	private static final ProviderSupportOperation	PROVIDER_SUPPORT_OPERATION	=
		ProviderSupportOperation.newInstance(
			ProviderOperation.SYNCHRONIZED_CONTRACTORS,
			ProviderOperation.SYNCHRONIZED_CATEGORIES,
			ProviderOperation.SYNCHRONIZED_PAYMENT_METHODS,
			ProviderOperation.SYNCHRONIZED_REGISTERS,
			ProviderOperation.SYNCHRONIZED_DIMENSIONS,
			ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC);
	/**
	 * Shared by every query this provider creates; it is fixed once the constructor succeeds.
	 */
	private final XlConnectionParameter			connectionParameter;
	
	/**
	 * Filled only by setContractorTypes during construction and passed to ContractorListQuery on
	 * each contractor fetch.
	 */
	private List<Byte> contractorTypes;

	static {
		// register provider in factory
		ProviderFactory.getInstance().registerProvider(XlProvider.class.getCanonicalName(),
			XlProvider.class);
	}

	/**
	 * Creating instance with provider.** parameters from configuration file.
	 * 
	 * @param properties properties of provider from configuration file.
	 * @throws ProviderInitializationException if unable creating instance.
	 */
	public XlProvider(final Map<String, String> properties) throws ProviderInitializationException {
		super(properties);
		// Driver, URL and user are required, while the password may be absent and is passed on as
		// null.
		final String driverName = properties.get(XlProperties.getDbDriverPropertyName());
		final String connectionUrl = properties.get(XlProperties.getDbConnectionUrlPropertyName());
		final String user = properties.get(XlProperties.getDbUserPropertyName());
		final String password = properties.get(XlProperties.getDbPasswordPropertyName());
		// Built from the same property map and the operation set this provider supports.
		FetchSizeParameters fetchSizeParameters = FetchSizeParameters.newInstance(properties,
		    PROVIDER_SUPPORT_OPERATION.getOperations());
		
		// If any of the three required values is missing, the constructor throws, so no instance
		// exists without a connection parameter.
		if (driverName != null && connectionUrl != null && user != null) {
		    
			// Computed before the parameter object is built because the parameter object takes the
			// exclusion list.
			List<String> excludedDbs = getExcludedDatabases(properties);
			
			connectionParameter = new XlConnectionParameter(driverName, connectionUrl, user, password, excludedDbs, fetchSizeParameters);
			
			LOG.info("************* COMARCH_XL_VATERI CONFIGURATION *************");
			LOG.info("driverName: {}", connectionParameter.getDriverName());
			LOG.info("connectionUrl: {}", connectionParameter.getConnectionUrl());
			LOG.info("user: {}", connectionParameter.getUser());
			// hide password
            LOG.info(password == null ? "password: null" : "password: NOT SHOWN");
			LOG.info("************************************************************");
			
			// Contractor types and JDBC driver setup run only on the success path, after the
			// configuration has been logged.
			setContractorTypes(properties);
			initJDBCDrivers(driverName);
		} else {
			connectionParameter = null;
			// The message names the three required values, showing which one is null; the password
			// is deliberately left out.
			final String exceptionMessage = String.format("Unable to initialize %s. One of required property is null: driverName: %s; connectionUrl: %s; user: %s;",
				this.getClass().getCanonicalName(), driverName, connectionUrl, user);
			LOG.error(exceptionMessage);
			throw new ProviderInitializationException(exceptionMessage);
		}
	}
	
	/**
	 * Without the setting, or with a blank one, the provider uses the shared default list.
	 * Otherwise it parses a comma-separated list of byte values. For example, "0, 8,x,200" yields
	 * [0, 8]: "x" and "200" both throw NumberFormatException (200 is above Byte.MAX_VALUE of 127)
	 * and are only logged at debug. If every entry is invalid, the result is an empty list, not
	 * the defaults.
	 */
	private void setContractorTypes(Map<String, String> properties) {
	    String types = properties.get(XlProperties.getSettingContractorSyncTypesName());
	    
	    if (StringUtils.isBlank(types)) {
	        contractorTypes = XlProperties.getDefaultSyncContractorTypes();

	    } else {
	        // StringUtils.split treats adjacent commas as one separator, so "0,,8" gives two
	        // tokens, not an empty middle one.
	        String[] splittedTypes = StringUtils.split(types, ',');
	        // This is a new mutable list, unlike the fixed-size default list.
	        contractorTypes = new ArrayList<Byte>(splittedTypes.length);
	        for (String splittedType : splittedTypes) {
	            try {
	               contractorTypes.add(Byte.parseByte(StringUtils.trim(splittedType)));
	            } catch (NumberFormatException e) {
	                LOG.debug("Invalid contractor type = {}", String.valueOf(splittedType));
	            }
	         }
	      
	    }
    }

    /**
     * Returns null when the key is absent or its value is blank, and a list otherwise. For
     * example, "db1, ,db2" gives ["db1","db2"]: the whitespace-only token trims to null and is
     * dropped. A value such as " , " therefore gives an empty list rather than null.
     */
    private List<String> getExcludedDatabases(Map<String, String> properties) {
	    List<String> excludedDbs = null;
	    if (properties.containsKey(XlProperties.getDbConfExcludePropertyName())) {
	        String excludedDatabases = properties.get(XlProperties.getDbConfExcludePropertyName());
	        LOG.info("Parsing databases to exclude: {}", excludedDatabases);
	        if (StringUtils.isNotBlank(excludedDatabases)) {
	            String[] databases = StringUtils.split(excludedDatabases, ',');
	            excludedDbs = new ArrayList<String>(databases.length);
	            for (String database : databases) {
                    database = StringUtils.trimToNull(database);
                    if (database != null) {
                        excludedDbs.add(database);
                    }
                }
	            
	        }
	    }
	    return excludedDbs;
	}

	@Override
	protected String getLoggerName() {
		return XlProvider.class.getPackage().getName();
	}
	
	@Override
	protected String getPomPropertiesPath() {
		// Classpath location of the Maven pom.properties for this artifact, handed to
		// AbstractProvider through this override.
		return "META-INF/maven/com.cybevo.saldeo.sync.provider.xl/saldeosync-xl/pom.properties";
	}

	@Override
	public String getProviderName(final String companyProgramId) {
		return COMARCH_XL;
	}

	@Override
	public ProviderSupportOperation getProviderSupportOperation() {
		return PROVIDER_SUPPORT_OPERATION;
	}

	@Override
	public ProviderVersion readSourceVersion() throws VersionUnavailableException {
		try {
			// Unlike the other operations, a failure here is rethrown as
			// VersionUnavailableException.
			return new ReadSourceVersionQuery(connectionParameter).execute();
		} catch (XlProviderException e) {
			throw new VersionUnavailableException(e);
		}
	}

	@Override
	public List<CompanyInfo> getCompanies() throws ProviderOperationException {
		try {
			// Each call builds a new query object, so no query state carries over between calls.
			return new CompanyListQuery(connectionParameter).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	@Override
	public CompanyDetails getCompany(final String companyProgramId) throws ProviderOperationException {
		try {
			return new CompanyDetailsQuery(connectionParameter, companyProgramId).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithContractors getContractors(final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			// The contractor query is the only one that receives the configured contractor types,
			// and it also receives the caller's parameters.
			return new ContractorListQuery(connectionParameter, companyProgramId, contractorTypes, parameters).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithPaymentMethods getPaymentMethods(final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			// The payment method query takes only the connection and the company id; the
			// parameters argument is not passed to it.
			return new PaymentMethodListQuery(connectionParameter, companyProgramId).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithCategories getCategories(final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			return new CategoryListQuery(connectionParameter, companyProgramId, parameters).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithRegisters getRegisters(final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			// The register query, like the payment method query, takes only the connection and the
			// company id.
			return new RegisterListQuery(connectionParameter, companyProgramId).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithDimensions getDimensions(final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			return new DimensionListQuery(connectionParameter, companyProgramId, parameters).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	@Override
	public ProviderParametersWithDocumentSync getDocumentSyncsPeriodically (final String companyProgramId,
	    final ProviderParameters parameters) throws ProviderOperationException {
		try {
			return new DocumentSyncListQuery(connectionParameter, companyProgramId, parameters).execute();
		} catch (XlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
}
