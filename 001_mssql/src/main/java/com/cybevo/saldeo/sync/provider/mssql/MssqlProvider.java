/*
 * Exposes a Microsoft SQL Server database as a sync provider. The constructor reads driver, URL,
 * credential, article-strategy and fetch-size settings from a property map, validates them and
 * stores them in one connection parameter object. Each operation builds a query object around that
 * parameter, calls execute and wraps any MssqlProviderException in ProviderOperationException.
 * Per-company list operations first look up the company's support status for the operation and
 * pass it to the query; a failed lookup yields UNKNOWN instead of an error. The class registers
 * itself with the provider factory when it is loaded.
 */
package com.cybevo.saldeo.sync.provider.mssql;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;
import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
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
import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeo;
import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeoResult;
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.ArticleSyncForStrategy;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlProviderOperationSupportOperationStatus;
import com.cybevo.saldeo.sync.provider.mssql.query.ArticleListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.CategoryListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.CompanyDetailsQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.CompanyListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.ContractorListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.DimensionListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.DocumentListEnableCheckQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.DocumentListEnableDisableQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.DocumentSyncListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.DocumentsFromSaldeoQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.PaymentMethodListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.ProviderNameForCompanyQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.ProviderOperationSupportForCompanyQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.ProviderSupportOperationListQuery;
import com.cybevo.saldeo.sync.provider.mssql.query.RegisterListQuery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the connection parameter, so each call opens its work through a fresh
 * query object.
 */
public class MssqlProvider extends AbstractProvider {
	/**
	 * Receives the configuration dump at startup and every error that is logged instead of thrown.
	 */
	private static Logger LOG = LoggerFactory.getLogger(MssqlProvider.class);
	
	private static final String DB_DRIVER_PROPERTY_NAME = "db.driver";
	private static final String DB_CONNECTION_URL_PROPERTY_NAME = "db.connection.url";
	private static final String DB_USER_PROPERTY_NAME = "db.user";
	private static final String DB_PASSWORD_PROPERTY_NAME = "db.password";
	/**
	 * Read with Boolean.valueOf, so only a case-insensitive "true" selects Windows authentication;
	 * a missing key means SQL Server credentials.
	 */
	private static final String USE_WINDOWS_AUTHENTICATION = "use.windows.auth";
	/**
	 * Joined with a lowercased strategy name whose underscores become dots, giving one on/off key
	 * per ArticleSyncForStrategy constant.
	 */
	private static final String ARTICLE_SYNC_FOR_PREFIX = "article.sync.";
	
	/**
	 * Assigned once in the constructor and handed unchanged to every query this provider creates.
	 */
	private MssqlConnectionParameter connectionParameter;
	
	static {
		// Runs once when the class is initialised, making the provider available from the factory
		// singleton under its canonical class name.
		ProviderFactory.getInstance().registerProvider(MssqlProvider.class.getCanonicalName(), MssqlProvider.class);
	}
	
	/**
	 * Throws ProviderInitializationException when a required property is missing, so a provider
	 * object only exists with a validated connection parameter.
	 */
	public MssqlProvider(Map<String, String> properties) throws ProviderInitializationException {
		super(properties);
		String driverName = properties.get(DB_DRIVER_PROPERTY_NAME);
		String connectionUrl = properties.get(DB_CONNECTION_URL_PROPERTY_NAME);
		String user = properties.get(DB_USER_PROPERTY_NAME);
		String password = properties.get(DB_PASSWORD_PROPERTY_NAME);
		Set<ArticleSyncForStrategy> strategies = new HashSet<>();
		for(ArticleSyncForStrategy s : ArticleSyncForStrategy.values()){
			// For a constant named FOO_BAR the key becomes "article.sync.foo.bar"; the "\\."
			// replacement yields a literal dot.
			String sValue = properties.get(ARTICLE_SYNC_FOR_PREFIX + s.name().toLowerCase().replaceAll("_", "\\."));
			// A missing key leaves the strategy enabled, so an empty property map turns on every
			// strategy.
			if(sValue == null){
				strategies.add(s);
			} else if(BooleanUtils.toBoolean(sValue)){
				strategies.add(s);
			}
		}
		// Fetch sizes are read for every ProviderOperation constant, not just the ones this class
		// serves.
		FetchSizeParameters fetchSizeParameters = FetchSizeParameters.newInstance(properties, new HashSet<>(Arrays.asList(ProviderOperation.values())));
		
		boolean useWindowsAuthentication = Boolean.valueOf(properties.get(USE_WINDOWS_AUTHENTICATION));
		if(useWindowsAuthentication){
			// Windows authentication needs only the driver and URL; user and password are ignored
			// on this path.
			if(driverName == null 
					|| connectionUrl == null) {
				String exceptionMessage = String.format("Unable to initializa %s. One of require property is null: driverName: %s; connectionUrl: %s;", 
						this.getClass().getCanonicalName(), 
						driverName, 
						connectionUrl);
				LOG.error(exceptionMessage);
				throw new ProviderInitializationException(exceptionMessage);
			}
			// Built without user or password, leaving authentication to the connection URL and
			// driver.
			this.connectionParameter = new MssqlConnectionParameter(driverName, connectionUrl, fetchSizeParameters, strategies);
			// The summary logs the authentication flag as the parameter object reports it, so it
			// shows what the queries will actually use.
			StringBuilder sb = new StringBuilder("************* SALDEO_MSSQL CONFIGURATION *************").append("\n");
			sb.append("driverName: " + this.connectionParameter.getDriverName()).append("\n");
			sb.append("userWindowsAuthenticatiom: " + this.connectionParameter.isUseWindowsAuthentication()).append("\n");
			sb.append("connectionUrl: " + this.connectionParameter.getConnectionUrl()).append("\n");
			sb.append("articleSyncStategies: " + this.connectionParameter.getArticleForSyncStrategies()).append("\n");
			sb.append("************************************************************").append("\n");
			LOG.info(sb.toString());
		} else {
			// SQL Server authentication also needs a user, while the password may be null.
			if(driverName == null 
					|| connectionUrl == null
					|| user == null) {
				String exceptionMessage = String.format("Unable to initializa %s. One of require property is null: driverName: %s; connectionUrl: %s; user: %s;", 
						this.getClass().getCanonicalName(), 
						driverName, 
						connectionUrl,
						user);
				LOG.error(exceptionMessage);
				throw new ProviderInitializationException(exceptionMessage);
			}
			// Passes the password through even when null; only its presence is reported in the log
			// below.
			this.connectionParameter = new MssqlConnectionParameter(driverName, connectionUrl, user, password, fetchSizeParameters, strategies);
			StringBuilder sb = new StringBuilder("************* SALDEO_MSSQL CONFIGURATION *************").append("\n");
			sb.append("driverName: " + this.connectionParameter.getDriverName()).append("\n");
			sb.append("userWindowsAuthenticatiom: " + this.connectionParameter.isUseWindowsAuthentication()).append("\n");
			sb.append("connectionUrl: " + this.connectionParameter.getConnectionUrl()).append("\n");
			sb.append("user: " + this.connectionParameter.getUser()).append("\n");
			// Keeps the password out of the log, showing only whether one was supplied.
			sb.append(password == null ? "password: null" : "password: NOT SHOWN").append("\n");
			sb.append("articleSyncStategies: " + this.connectionParameter.getArticleForSyncStrategies()).append("\n");
			sb.append("************************************************************").append("\n");
			LOG.info(sb.toString());
		}
		// Reached only after validation, so a missing property fails before any driver loading is
		// tried.
		this.initJDBCDrivers(driverName);
	}
	
	/**
	 * Names the logger after the package, covering this class together with the model, query and
	 * exception classes under it.
	 */
	protected String getLoggerName(){
		return MssqlProvider.class.getPackage().getName();
	}

	public ProviderVersion readSourceVersion() throws VersionUnavailableException {
		// Always reported as version 1.0.0.
		return ProviderVersion.createProviderVersion("1.0.0");
	}
	
	@Override
	protected String getPomPropertiesPath() {
		// Classpath location of the Maven-generated pom.properties for this module's artifact.
		return "META-INF/maven/com.cybevo.saldeo.sync.provider.mssql/saldeosync-mssql/pom.properties";
	}
	
	/**
	 * Lists the companies found in the database; any query failure surfaces as
	 * ProviderOperationException.
	 */
	public List<CompanyInfo> getCompanies() throws ProviderOperationException {
		try {
			return new CompanyListQuery(connectionParameter).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	/**
	 * The companyProgramId selects which company's details the query reads.
	 */
	public CompanyDetails getCompany(String companyProgramId) throws ProviderOperationException {
		try {
			return new CompanyDetailsQuery(connectionParameter, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	/**
	 * Reads the provider name stored for one company, with the same exception wrapping as the
	 * other lookups.
	 */
	public String getProviderName(String companyProgramId) throws ProviderOperationException {
		try {
			return new ProviderNameForCompanyQuery(connectionParameter, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderSupportOperation getProviderSupportOperation() {
		try {
			return new ProviderSupportOperationListQuery(connectionParameter).execute();
		} catch (MssqlProviderException e) {
			LOG.error("Unable to read provider supported operations. Default option: all operations are supported", e);
			return ProviderSupportOperation.newInstance(ProviderSupportOperationListQuery.ALL_OPERATIONS);
		}
	}

	@Override
	public DocumentFromSaldeoResult saveDocumentsFromSaldeo(String companyProgramId, List<DocumentFromSaldeo> documents) throws ProviderOperationException {
		try {
			return new DocumentsFromSaldeoQuery(connectionParameter, companyProgramId, documents).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public Boolean disableSynchronizedDocumentsFromSaldeo(String companyProgramId)
			throws ProviderOperationException {
		try {
			return new DocumentListEnableDisableQuery(connectionParameter, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	/**
	 * Resolves the company's support status for document synchronisation first, then lets the
	 * check query decide using that status.
	 */
	public boolean isSynchronizedDocumentsFromSaldeoEnable(
			String companyProgramId) throws ProviderOperationException {
		try {
			// The status helper catches its own query errors, so only the check query can reach
			// the catch below.
			MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_DOCUMENTS_FROM_SALDEO);
			return new DocumentListEnableCheckQuery(connectionParameter, status, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}

	@Override
	public ProviderParametersWithContractors getContractors(
			String companyProgramId, ProviderParameters parameters)
			throws ProviderOperationException {
		// Looked up before the try block because the helper never throws MssqlProviderException; a
		// failed lookup arrives here as UNKNOWN.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_CONTRACTORS);
		try {
			return new ContractorListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	/**
	 * Runs the per-company support query and falls back to UNKNOWN when it fails, so a broken
	 * support lookup never blocks the list operation that asked for it.
	 */
	private MssqlProviderOperationSupportOperationStatus getProviderSupportOperationStatus(String companyProgramId, ProviderOperation operation){
		ProviderOperationSupportForCompanyQuery query = new ProviderOperationSupportForCompanyQuery(connectionParameter, operation, companyProgramId);
		// Preset so the catch branch can return without reassigning.
		MssqlProviderOperationSupportOperationStatus status = MssqlProviderOperationSupportOperationStatus.UNKNOWN;
		try {
			status = query.execute();
		} catch (MssqlProviderException e1) {
			// Logs the operation and company so a failed lookup can be traced even though the
			// caller carries on with UNKNOWN.
			LOG.error("Unable to get information about support operation: [ " + operation + "] for company [" + companyProgramId + "]", e1);
		}
		return status;
	}

	@Override
	public ProviderParametersWithArticles getArticles(String companyProgramId,
			ProviderParameters parameters) throws ProviderOperationException {
		// The article query also receives the strategies set from the connection parameter, as
		// configured by the article.sync keys.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_ARTICLES);
		try {
			return new ArticleListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}


	/**
	 * Same pattern as the other list operations: status for SYNCHRONIZED_CATEGORIES, then the
	 * category query with the caller's parameters.
	 */
	public ProviderParametersWithCategories getCategories(String companyProgramId,
			ProviderParameters parameters) throws ProviderOperationException {
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_CATEGORIES);
		try{
			return new CategoryListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	@Override
	public ProviderParametersWithPaymentMethods getPaymentMethods(
			String companyProgramId, ProviderParameters parameters)
			throws ProviderOperationException {
		// Uses the SYNCHRONIZED_PAYMENT_METHODS status so the query can act on whether the company
		// supports this operation.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_PAYMENT_METHODS);
		try {
			return new PaymentMethodListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}	

	@Override
	public ProviderParametersWithRegisters getRegisters(String companyProgramId,
			ProviderParameters parameters) throws ProviderOperationException {
		// Register lookup follows the same status-then-query sequence with SYNCHRONIZED_REGISTERS.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_REGISTERS);
		try {
			return new RegisterListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
	
	@Override
	public ProviderParametersWithDimensions getDimensions(
			String companyProgramId, ProviderParameters parameters)
			throws ProviderOperationException {
		// Dimensions are resolved against SYNCHRONIZED_DIMENSIONS before the query runs.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_DIMENSIONS);
		try {
			return new DimensionListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException ex) {
			throw new ProviderOperationException(ex);
		}
	}
	
	@Override
	public ProviderParametersWithDocumentSync getDocumentSyncsPeriodically(
			String companyProgramId, ProviderParameters parameters)
			throws ProviderOperationException {
		// Periodic document sync reads its status under SYNCHRONIZED_DOCUMENT_SYNC, distinct from
		// the SYNCHRONIZED_DOCUMENTS_FROM_SALDEO status used by the enable check.
		MssqlProviderOperationSupportOperationStatus status = this.getProviderSupportOperationStatus(companyProgramId, ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC);
		try {
			return new DocumentSyncListQuery(connectionParameter, status, parameters, companyProgramId).execute();
		} catch (MssqlProviderException e) {
			throw new ProviderOperationException(e);
		}
	}
}
