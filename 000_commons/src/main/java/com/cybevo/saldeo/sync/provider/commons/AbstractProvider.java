/*
 * Defines what every source-program provider offers the sync host: a subclass names its logger and
 * its pom.properties path, implements the abstract reads, and overrides whichever optional
 * operations it serves. The constructor builds the logger before anything else, so initJDBCDrivers
 * and getVersion can log once a subclass constructor has called super(...). Paged reads take the
 * ProviderParameters of the previous call and return a ProviderParametersWith... subclass that
 * carries both the data and the parameters for the next call. The methods with a body here are
 * defaults. They either report no capability or throw UnsupportedOperationException naming the
 * method, so the host learns at the call which operations a provider lacks.
 */
package com.cybevo.saldeo.sync.provider.commons;

import com.cybevo.saldeo.sync.provider.commons.domain.article.ProviderParametersWithArticles;
import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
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
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExportOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.export.SettlementExport;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of every provider. The sync host creates a provider through ProviderFactory with the
 * provider.* settings of its configuration file (prefix removed) and calls the public operations
 * declared here. Operations that only some providers offer answer "none" (the export capability
 * getters) or throw UnsupportedOperationException unless the provider overrides them.
 */
public abstract class AbstractProvider {

	/**
	 * Set once in the constructor. initJDBCDrivers and getVersion write to it, under the name the
	 * subclass chooses.
	 */
	private final Logger log;

	/**
	 * The properties map is not read here; it is passed on for subclass constructors.
	 * getLoggerName() is an overridden method called from this constructor, so it runs before the
	 * subclass's own fields are assigned and must not depend on them.
	 * ProviderFactory.createProvider passes a ProviderInitializationException thrown during
	 * construction through unchanged.
	 */
	public AbstractProvider(Map<String, String> properties) throws ProviderInitializationException {
		this.log = LoggerFactory.getLogger(getLoggerName());
	}

	/**
	 * Loads the JDBC driver class, which registers itself with DriverManager.
	 */
	protected void initJDBCDrivers(String driverName) throws ProviderInitializationException {
		// Class.forName also initializes the class, and that initialization is the step that
		// registers the driver. Afterwards, DriverManager can open connections for its URLs.
		try {
			Class.forName(driverName);
			log.info("JDBC driver loaded: {}", driverName);
		} catch (ClassNotFoundException e) {
			// The message is both logged and carried by the exception, so the failure shows up
			// even if the caller drops the cause.
			String exceptionMessage = String.format("Unable to load JDBC driver: %s", driverName);
			log.error(exceptionMessage, e);
			throw new ProviderInitializationException(exceptionMessage, e);
		}
	}

	/**
	 * Name of the logger this base class writes to.
	 */
	protected abstract String getLoggerName();

	/**
	 * Path of the pom.properties that Maven writes into the provider jar.
	 */
	protected abstract String getPomPropertiesPath();

	/**
	 * The provider's own version: the "version" entry of its pom.properties, or null when the
	 * provider does not run from its jar.
	 */
	public String getVersion() {
		// The class loader of the runtime subclass is used, so the path is resolved from the
		// classpath root of the provider jar. Try-with-resources closes the stream on every path
		// out, including the null check below.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(getPomPropertiesPath())) {
			// A missing resource gives null here rather than an exception. This happens, for
			// example, when classes are run from a build directory without the jar's META-INF.
			if (in == null) {
				log.warn("No pom.properties at {}", getPomPropertiesPath());
				return null;
			}
			Properties pom = new Properties();
			pom.load(in);
			// Also null when the file exists but has no "version" key. Callers therefore see null
			// in the same way for a missing file, a missing key or a read error.
			return pom.getProperty("version");
		} catch (IOException e) {
			// A read failure is logged but not thrown, so asking for the version never stops a
			// sync.
			log.error("Unable to read " + getPomPropertiesPath(), e);
			return null;
		}
	}

	/**
	 * Implemented by every provider, with no default. The thrown exception signals that the source
	 * program's version could not be read.
	 */
	public abstract ProviderVersion readSourceVersion() throws VersionUnavailableException;

	public abstract List<CompanyInfo> getCompanies() throws ProviderOperationException;

	/**
	 * companyProgramId is the same key that every per-company operation below takes.
	 */
	public abstract CompanyDetails getCompany(String companyProgramId) throws ProviderOperationException;

	public abstract String getProviderName(String companyProgramId) throws ProviderOperationException;

	/**
	 * The host reads this set of ProviderOperation values to learn which of the reads a provider
	 * serves.
	 */
	public abstract ProviderSupportOperation getProviderSupportOperation();

	/**
	 * The returned object is both the page of contractors and the parameters to pass to the next
	 * call.
	 */
	public abstract ProviderParametersWithContractors getContractors(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	public abstract ProviderParametersWithCategories getCategories(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	public abstract ProviderParametersWithPaymentMethods getPaymentMethods(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	public abstract ProviderParametersWithRegisters getRegisters(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	public abstract ProviderParametersWithDimensions getDimensions(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	/**
	 * Like the other abstract reads, this must be overridden, even by a provider with nothing to
	 * return.
	 */
	public abstract ProviderParametersWithDocumentSync getDocumentSyncsPeriodically(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException;

	/**
	 * The optional operations from here on throw UnsupportedOperationException, which is
	 * unchecked, so the declared ProviderOperationException does not cover them.
	 */
	public ProviderParametersWithArticles getArticles(String companyProgramId, ProviderParameters parameters) throws ProviderOperationException {
		throw new UnsupportedOperationException("getArticles");
	}

	public DocumentFromSaldeoResult saveDocumentsFromSaldeo(String companyProgramId, List<DocumentFromSaldeo> documents) throws ProviderOperationException {
		throw new UnsupportedOperationException("saveDocumentsFromSaldeo");
	}

	public Boolean disableSynchronizedDocumentsFromSaldeo(String companyProgramId) throws ProviderOperationException {
		throw new UnsupportedOperationException("disableSynchronizedDocumentsFromSaldeo");
	}

	public boolean isSynchronizedDocumentsFromSaldeoEnable(String companyProgramId) throws ProviderOperationException {
		throw new UnsupportedOperationException("isSynchronizedDocumentsFromSaldeoEnable");
	}

	/**
	 * Answers with whatever DocumentExportOperation.create() builds, unless the provider overrides
	 * it.
	 */
	public DocumentExportOperation getDocumentExportOperation() {
		return DocumentExportOperation.create();
	}

	/**
	 * An empty list means no export operation is supported. Collections.emptyList() is immutable,
	 * so callers must not add to it.
	 */
	public List<String> getDocumentExportSupportedOperation() {
		return Collections.emptyList();
	}

	public List<DocumentExport> getDocumentExport(String companyProgramId) throws ProviderOperationException {
		throw new UnsupportedOperationException("getDocumentExport");
	}

	public SettlementExport getSettlementExport(String companyProgramId) throws ProviderOperationException {
		throw new UnsupportedOperationException("getSettlementExport");
	}

	/**
	 * Meant to map each requested operation to whether it can run for the company. Overrides
	 * decide how operations outside the provider's support are answered.
	 */
	public Map<ProviderOperation, Boolean> checkPossibilitySynchronizeForOperation(String companyProgramId, Set<ProviderOperation> providerOperations) throws ProviderOperationException {
		throw new UnsupportedOperationException("checkPossibilitySynchronizeForOperation");
	}
}
