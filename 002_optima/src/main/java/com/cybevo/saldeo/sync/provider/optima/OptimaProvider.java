/*
 * Connects the shared provider contract to a database whose errors come from the SQL Server JDBC
 * driver. The constructor reads and validates the connection properties, builds one
 * OptimaConnectionParameter, loads the JDBC driver and detects the database profile, all once per
 * instance. Each data method builds a query, fetcher or export strategy from that shared
 * connection parameter plus the caller's company id and parameters, runs it and returns its
 * result. Most OptimaProviderException failures are routed through handleOptimaProviderException,
 * which reads the full stack-trace text to choose a removed-company message, a denied-access
 * message or a generic wrapper. The detected profile decides which export operations are
 * advertised and which export strategy runs.
 */
package com.cybevo.saldeo.sync.provider.optima;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.PropertyDecryptor;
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
import com.cybevo.saldeo.sync.provider.commons.domain.documentsync.ProviderParametersWithDocumentSync;
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExportOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.export.ExportOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.export.SettlementExport;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.exceptions.CompanyNotExistOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;
import com.cybevo.saldeo.sync.provider.optima.domain.init.OptimaBankCashReportsFetcher;
import com.cybevo.saldeo.sync.provider.optima.domain.init.OptimaProfileVersionInitResult;
import com.cybevo.saldeo.sync.provider.optima.domain.init.OptimaProfileVersionInitializer;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaExceptionUtils;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion;
import com.cybevo.saldeo.sync.provider.optima.query.ArticleListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.CategoryListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.CheckConnectionQuery;
import com.cybevo.saldeo.sync.provider.optima.query.CompanyDetailsQuery;
import com.cybevo.saldeo.sync.provider.optima.query.CompanyListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.ContractorListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.DimensionListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.DocumentSyncListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.PaymentMethodListQuery;
import com.cybevo.saldeo.sync.provider.optima.query.ReadSourceVersionQuery;
import com.cybevo.saldeo.sync.provider.optima.query.RegisterListQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimaProvider extends AbstractProvider {

    /**
     * Operations this provider reports as supported; the constructor also passes this set to
     * FetchSizeParameters, so adding an operation here also makes its fetch size configurable from
     * the properties.
     */
    private static final ProviderSupportOperation PROVIDER_SUPPORT_OPERATION = ProviderSupportOperation
            .newInstance(ProviderOperation.SYNCHRONIZED_CATEGORIES,
                         ProviderOperation.SYNCHRONIZED_CONTRACTORS,
                         ProviderOperation.SYNCHRONIZED_PAYMENT_METHODS,
                         ProviderOperation.SYNCHRONIZED_REGISTERS,
                         ProviderOperation.SYNCHRONIZED_DOCUMENT_SYNC,
                         ProviderOperation.SYNCHRONIZED_DIMENSIONS,
                         ProviderOperation.SYNCHRONIZED_ARTICLES);

    static Logger LOG = LoggerFactory.getLogger(OptimaProvider.class);
    private static final String DB_DRIVER_PROPERTY_NAME = "db.driver";
    private static final String DB_CONNECTION_URL_PROPERTY_NAME = "db.connection.url";
    private static final String DB_USER_PROPERTY_NAME = "db.user";
    private static final String DB_PASSWORD_PROPERTY_NAME = "db.password";
    private static final String OPTIONAL_DB_CONF_PROPERTY_NAME = "db.conf";
    private static final String USE_WINDOWS_AUTHENTICATION = "use.windows.auth";

    private static final String SYNCHRONIZE_ALL_CATEGORIES = "category.synchronizeAll";
    /**
     * Matched as a plain substring anywhere in the stack trace. SQL Server reports an invalid
     * object name when a referenced table or object does not exist, and the code treats that as
     * the company database having been removed.
     */
    private static final String REMOVED_COMPANY_ERROR_MESSAGE = "com.microsoft.sqlserver.jdbc.SQLServerException: Invalid object name";
    /**
     * Searched with find() over the whole stack trace, so the text can sit in a nested cause. The
     * login and database names in the quotes are pulled out separately by OptimaExceptionUtils
     * when the message is built.
     */
    private static final Pattern DATABASE_UNAVAILABLE_ERROR_MESSAGE_PATTERN = Pattern
            .compile("com\\.microsoft\\.sqlserver\\.jdbc\\.SQLServerException: The server principal \".*\" is not able to access the database \".*\" under the current security context\\.");

    static {
        // Runs once when the class is loaded, before any instance exists, so the factory can look
        // the provider up by its canonical class name.
        ProviderFactory.getInstance().registerProvider(
                OptimaProvider.class.getCanonicalName(), OptimaProvider.class);
    }

    /**
     * Assigned in the constructor on every path that does not throw, and shared by every query
     * this class creates.
     */
    private OptimaConnectionParameter connectionParameter;

    /**
     * Result of profile detection. It picks the export strategy and the supported export list, and
     * getProviderName may fill in a default version on it.
     */
    private OptimaProfileVersionInitResult profileInitResult;

    /**
     * Parsed with Boolean.valueOf, so a missing key or any value other than "true" (ignoring case)
     * leaves it false.
     */
    private final boolean synchronizeAllCategories;

    /**
     * Parsed from the SYNCHRONIZED_CONTRACTORS.TYPES property. It is passed to every contractor
     * query and printed in the startup log.
     */
    private List<OptimaContractorTypes> synchronizeContractorTypes;

    /**
     * Validation depends on the authentication mode: Windows authentication needs only the driver
     * and URL, while login mode also needs a user. A missing required value is logged and raised
     * as ProviderInitializationException before the driver is loaded or the profile is detected.
     */
    public OptimaProvider(Map<String, String> properties)
            throws ProviderInitializationException {
        super(properties);

        final String driverName = properties.get(DB_DRIVER_PROPERTY_NAME);
        final String connectionUrl =
                properties.get(DB_CONNECTION_URL_PROPERTY_NAME);
        final String user = properties.get(DB_USER_PROPERTY_NAME);
        // Decrypted whether or not it is used. In Windows-authentication mode the password never
        // reaches the connection parameter.
        final String password = PropertyDecryptor.decrypt(properties.get(DB_PASSWORD_PROPERTY_NAME));
        // trimToNull turns a blank or whitespace-only db.conf into null, so later code sees only
        // null or a trimmed value.
        final String optionalDbConf =
                StringUtils.trimToNull(properties.get(OPTIONAL_DB_CONF_PROPERTY_NAME));
        synchronizeContractorTypes = OptimaContractorTypes.getContractorTypes(properties.get("SYNCHRONIZED_CONTRACTORS.TYPES"));
        // Reads a fetch size for each supported operation from the same property map.
        FetchSizeParameters fetchSizeParameters = FetchSizeParameters.newInstance(properties, PROVIDER_SUPPORT_OPERATION.getOperations());

        // Only the string "true", ignoring case, enables Windows authentication; a missing
        // property means SQL login mode.
        boolean useWindowsAuthentication = Boolean.valueOf(properties.get(USE_WINDOWS_AUTHENTICATION));
        if (useWindowsAuthentication) {
            // User and password are not checked here because this branch builds the connection
            // parameter without credentials.
            if (driverName == null ||
                    connectionUrl == null) {
                String exceptionMessage = String
                        .format("Unable to initializa %s. One of require property is null: " +
                                        "driverName: %s; connectionUrl: %s;",
                                this.getClass().getCanonicalName(),
                                driverName,
                                connectionUrl);
                LOG.error(exceptionMessage);
                throw new ProviderInitializationException(exceptionMessage);
            } else {
                // The constructor without user and password is used here, so
                // isUseWindowsAuthentication in the log below reports this mode.
                connectionParameter = new OptimaConnectionParameter(driverName, connectionUrl, optionalDbConf, fetchSizeParameters);

                // Startup log of the effective settings. This branch has no credentials to print.
                StringBuilder sb = new StringBuilder("************* COMARCHOPTIMA_XML CONFIGURATION *************").append("\n");
                sb.append("driverName: " + connectionParameter.getDriverName()).append("\n");
                sb.append("userWindowsAuthenticatiom: " + connectionParameter.isUseWindowsAuthentication()).append("\n");
                sb.append("connectionUrl: " + connectionParameter.getConnectionUrl()).append("\n");
                sb.append("dbConf: " + connectionParameter.getDbConf()).append("\n");
                sb.append("fetchSize: " + connectionParameter.getFetchSize()).append("\n");
                sb.append("contractorTypes: " + synchronizeContractorTypes.toString()).append("\n");
                sb.append("************************************************************").append("\n");

                LOG.info(sb.toString());
            }
        } else {
            // The password is not among the required values, so a null password passes validation
            // in login mode.
            if (driverName == null ||
                    connectionUrl == null ||
                    user == null) {
                String exceptionMessage = String
                        .format("Unable to initializa %s. One of require property is null: " +
                                        "driverName: %s; connectionUrl: %s; user: %s;",
                                this.getClass().getCanonicalName(),
                                driverName,
                                connectionUrl,
                                user);
                LOG.error(exceptionMessage);
                throw new ProviderInitializationException(exceptionMessage);
            } else {
                // Credentials go into the connection parameter only in this branch.
                connectionParameter = new OptimaConnectionParameter(driverName, connectionUrl, user, password, optionalDbConf, fetchSizeParameters);

                StringBuilder sb = new StringBuilder("************* COMARCHOPTIMA_XML CONFIGURATION *************").append("\n");
                sb.append("driverName: " + connectionParameter.getDriverName()).append("\n");
                sb.append("userWindowsAuthenticatiom: " + connectionParameter.isUseWindowsAuthentication()).append("\n");
                sb.append("connectionUrl: " + connectionParameter.getConnectionUrl()).append("\n");
                sb.append("user: " + connectionParameter.getUser()).append("\n");
                // Only whether a password is set is logged, never its value.
                sb.append(password == null ? "password: null" : "password: NOT SHOWN").append("\n");
                sb.append("dbConf: " + connectionParameter.getDbConf()).append("\n");
                sb.append("fetchSize: " + connectionParameter.getFetchSize()).append("\n");
                sb.append("contractorTypes: " + synchronizeContractorTypes.toString()).append("\n");
                sb.append("************************************************************").append("\n");

                LOG.info(sb.toString());
            }
        }

        // Both branches either assign connectionParameter or throw, so it is non-null here. The
        // driver named in the properties is loaded before any query runs.
        initJDBCDrivers(connectionParameter.getDriverName());
        // Same parsing rule as Windows authentication: only "true", ignoring case, enables it. The
        // flag is later handed to every category query.
        synchronizeAllCategories = Boolean.valueOf(properties.get(SYNCHRONIZE_ALL_CATEGORIES));

        // Profile detection runs after the driver is loaded because it uses the same connection
        // parameter. Its result is kept for the life of the instance.
        profileInitResult = new OptimaProfileVersionInitializer().initialize(connectionParameter);
    }

    @Override
    protected String getLoggerName() {
        return OptimaProvider.class.getPackage().getName();
    }

    @Override
    public ProviderVersion readSourceVersion() throws VersionUnavailableException {
        try {
            return new ReadSourceVersionQuery(connectionParameter).execute();
        } catch (OptimaProviderException e) {
            throw new VersionUnavailableException(e);
        }
    }

    @Override
    protected String getPomPropertiesPath() {
        return "META-INF/maven/com.cybevo.saldeo.sync.provider.optima/saldeosync-optima/pom.properties";
    }

    @Override
    public ProviderParametersWithContractors getContractors(
            String companyProgramId, ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            // The contractor types configured at startup limit which contractors the query
            // returns.
            return new ContractorListQuery(connectionParameter, companyProgramId, parameters, synchronizeContractorTypes)
                    .execute();
        } catch (OptimaProviderException e) {
            // A null message means the generic fallback wraps only the cause, unless one of the
            // two known SQL Server errors is found in the stack trace.
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public List<CompanyInfo> getCompanies() throws ProviderOperationException {
        try {
            return new CompanyListQuery(connectionParameter).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public CompanyDetails getCompany(String companyProgramId)
            throws ProviderOperationException {
        try {
            return new CompanyDetailsQuery(connectionParameter, companyProgramId)
                    .execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public ProviderParametersWithCategories getCategories(
            String companyProgramId, ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            // The synchronizeAllCategories flag from the properties is passed through to the
            // query.
            return new CategoryListQuery(connectionParameter, companyProgramId,
                                         parameters, synchronizeAllCategories).execute();
        } catch (OptimaProviderException e) {
            // One of only two call sites that give a message, so the generic exception carries
            // this text along with the cause.
            throw handleOptimaProviderException("Unable to synchronized categories", e);
        }
    }

    @Override
    public ProviderSupportOperation getProviderSupportOperation() {
        return PROVIDER_SUPPORT_OPERATION;
    }

    @Override
    public DocumentExportOperation getDocumentExportOperation() {
        // Always reports pre-export and export, whatever the detected profile, unlike
        // getDocumentExportSupportedOperation.
        return DocumentExportOperation.create(ExportOperation.PRE_EXPORT_DOCUMENT, ExportOperation.EXPORT_DOCUMENT);
    }

    @Override
    public List<String> getDocumentExportSupportedOperation() {
        // A profile detected as 2016 advertises settlement export in place of pre-export. Every
        // other profile advertises export and pre-export.
        if (profileInitResult.isOptima2016Profile()) {
            return Arrays.asList(ExportOperation.EXPORT_DOCUMENT.name(), ExportOperation.SETTLEMENT_DOCUMENT.name());
        } else {
            return Arrays.asList(ExportOperation.EXPORT_DOCUMENT.name(), ExportOperation.PRE_EXPORT_DOCUMENT.name());
        }
    }

    @Override
    public List<DocumentExport> getDocumentExport(String companyProgramId) throws ProviderOperationException {
        try {
            // The export strategy was chosen during profile detection in the constructor, so its
            // behaviour is fixed for this instance.
            return profileInitResult.getProfileDocumentExportStrategy().export(companyProgramId, connectionParameter);
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException("Unable to get document export", e);
        }
    }

    @Override
    public ProviderParametersWithRegisters getRegisters(String companyProgramId, ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            return new RegisterListQuery(connectionParameter, companyProgramId, parameters).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public ProviderParametersWithPaymentMethods getPaymentMethods(String companyProgramId, ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            return new PaymentMethodListQuery(connectionParameter, companyProgramId, parameters).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public ProviderParametersWithDocumentSync getDocumentSyncsPeriodically(String companyProgramId,
                                                                           ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            return new DocumentSyncListQuery(connectionParameter, companyProgramId, parameters).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public String getProviderName(String companyProgramId) {
        // Falls back to the default database version on first call when detection set none. This
        // changes the shared init result, so later calls see the default too. The company id is
        // not used.
        if (profileInitResult.getProfileVersion() == null) {
            profileInitResult.setProfileVersion(OptimaDatabaseVersion.getDefault());
        }

        return profileInitResult.getProfileVersion().getProfile();
    }

    @Override
    public ProviderParametersWithDimensions getDimensions(String companyProgramId, ProviderParameters parameters)
            throws ProviderOperationException {
        try {
            // This query takes parameters before the company id, unlike the other list queries.
            return new DimensionListQuery(connectionParameter, parameters, companyProgramId).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    @Override
    public SettlementExport getSettlementExport(String companyProgramId) throws ProviderOperationException {
        try {
            // The fetched report map is wrapped unchanged into the settlement export.
            Map<String, String> reportMap = OptimaBankCashReportsFetcher.getBankCashReports(companyProgramId, connectionParameter);
            return new SettlementExport(reportMap);
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }

    // Maps known SQL Server failures (removed company database, denied database access) to user-facing messages
    private ProviderOperationException handleOptimaProviderException(String message, OptimaProviderException e) {
        String error = ExceptionUtils.getStackTrace(e);
        if (error.contains(REMOVED_COMPANY_ERROR_MESSAGE)) {
            return displayMessageAboutRemovedCompany(error);
        } else if (DATABASE_UNAVAILABLE_ERROR_MESSAGE_PATTERN.matcher(error).find()) {
            return displayMessageAboutUnavailableDatabase(error);
        } else {
            return createGenericProviderOperationException(message, e);
        }
    }

    /**
     * A blank or null message uses the cause-only constructor. A display message already on the
     * provider exception is copied across so the user still sees it.
     */
    private ProviderOperationException createGenericProviderOperationException(String message, OptimaProviderException e) {
        ProviderOperationException providerOperationException = null;
        if (StringUtils.isNotBlank(message)) {
            providerOperationException = new ProviderOperationException(message, e);
        } else {
            providerOperationException = new ProviderOperationException(e);
        }

        if (e.getDisplayMessage() != null) {
            providerOperationException.setDisplayMessage(e.getDisplayMessage());
        }
        return providerOperationException;
    }

    private ProviderOperationException displayMessageAboutUnavailableDatabase(String stackTrace) {
        // Uses the company-not-exist exception type for access denial as well as for a removed
        // database.
        ProviderOperationException providerOperationException = new CompanyNotExistOperationException();
        List<String> namesFromErrorList = OptimaExceptionUtils.findDataInErrorBasedOnPattern(stackTrace);
        // When the helper returns exactly two values, the first is shown as the login and the
        // second as the database name. Any other result, empty or not, falls back to the generic
        // Polish message.
        if (CollectionUtils.isNotEmpty(namesFromErrorList) && namesFromErrorList.size() == 2) {
            providerOperationException.setDisplayMessage("Podany użytkownik o loginie: " + namesFromErrorList.get(0) + " nie może połączyć się z bazą o nazwie:" + namesFromErrorList.get(1));
        } else {
            providerOperationException.setDisplayMessage("Połączenie z bazą danych jest nie możliwe z wykorzystaniem aktualnej konfiguracji.");
        }
        return providerOperationException;
    }

    private ProviderOperationException displayMessageAboutRemovedCompany(String stackTrace) {
        ProviderOperationException providerOperationException = new CompanyNotExistOperationException();
        // A null name means no database name could be found, and the shorter message without a
        // name is used.
        String dbName = OptimaExceptionUtils.findRemovedDatabaseName(stackTrace);
        if (dbName != null) {
            providerOperationException.setDisplayMessage("Została usunięta baza firmy o nazwie: " + dbName + " i program nie może się z nią połączyć");
        } else {
            providerOperationException.setDisplayMessage("Została usunięta baza firmy, program nie może się z nią połączyć");
        }
        return providerOperationException;
    }

    @Override
    public ProviderParametersWithArticles getArticles(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException {
        try {
            // Failures go through the same stack-trace inspection as the other list queries.
            return new ArticleListQuery(connectionParameter, companyProgramId, parameters).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }

    }

    @Override
    public Map<ProviderOperation, Boolean> checkPossibilitySynchronizeForOperation( String companyProgramId,
                                                                           Set<ProviderOperation> providerOperations)
            throws ProviderOperationException {
        try {
            // The query returns, for each requested operation, whether synchronization is possible
            // for the given company. A database error falls back to the same exception mapping as
            // the list queries.
            return new CheckConnectionQuery(connectionParameter, companyProgramId, providerOperations).execute();
        } catch (OptimaProviderException e) {
            throw handleOptimaProviderException(null, e);
        }
    }
}
