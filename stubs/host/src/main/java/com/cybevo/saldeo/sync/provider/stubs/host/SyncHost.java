/*
 * Stand-in for the sync host, which is not part of this project. It does the host's part and no
 * more: reads a settings file, loads the class named by provider.class (whose static block
 * registers it with ProviderFactory), creates the provider through ProviderFactory with the
 * provider.* entries (prefix removed), runs one operation and prints its result as JSON.
 *
 * Usage: java -jar host.jar <settings file> <operation> [companyProgramId] [input]
 */
package com.cybevo.saldeo.sync.provider.stubs.host;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.document.DocumentFromSaldeo;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderOperationException;
import com.cybevo.saldeo.sync.provider.commons.exceptions.VersionUnavailableException;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public final class SyncHost {

	private static final String PROVIDER_PREFIX = "provider.";

	/**
	 * Results are written from their fields, as the domain classes are set through setters only.
	 * Dates are read in this machine's time zone, as the providers write them.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.enable(SerializationFeature.INDENT_OUTPUT)
			.setTimeZone(TimeZone.getDefault());

	private SyncHost() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java -jar host.jar <settings file> <operation> [companyProgramId] [input]");
			System.exit(2);
		}
		try {
			AbstractProvider provider = createProvider(args[0]);
			Object result = run(provider, args[1], args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
			System.out.println(MAPPER.writeValueAsString(result));
		} catch (ProviderInitializationException | VersionUnavailableException e) {
			System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
		} catch (ProviderOperationException e) {
			System.err.println("ProviderOperationException: " + e.getMessage());
			System.err.println("Display message: " + e.getDisplayMessage());
			System.exit(1);
		}
	}

	private static AbstractProvider createProvider(String settingsFile) throws IOException, ProviderInitializationException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		Map<String, String> properties = new HashMap<>();
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith(PROVIDER_PREFIX)) {
				properties.put(name.substring(PROVIDER_PREFIX.length()), settings.getProperty(name));
			}
		}
		String providerClass = properties.get("class");
		if (providerClass == null) {
			throw new ProviderInitializationException("provider.class is not set in " + settingsFile);
		}
		try {
			Class.forName(providerClass);
		} catch (ClassNotFoundException e) {
			throw new ProviderInitializationException("No provider class found for provider.class: " + providerClass, e);
		}
		return ProviderFactory.getInstance().createProvider(providerClass, properties);
	}

	private static Object run(AbstractProvider provider, String operation, String companyProgramId, String input) throws Exception {
		switch (operation) {
		case "getVersion":
			return provider.getVersion();
		case "readSourceVersion":
			return provider.readSourceVersion();
		case "getCompanies":
			return provider.getCompanies();
		case "getCompany":
			return provider.getCompany(companyProgramId);
		case "getProviderName":
			return provider.getProviderName(companyProgramId);
		case "getProviderSupportOperation":
			return provider.getProviderSupportOperation();
		case "getContractors":
			return provider.getContractors(companyProgramId, parameters(input));
		case "getArticles":
			return provider.getArticles(companyProgramId, parameters(input));
		case "getCategories":
			return provider.getCategories(companyProgramId, parameters(input));
		case "getPaymentMethods":
			return provider.getPaymentMethods(companyProgramId, parameters(input));
		case "getRegisters":
			return provider.getRegisters(companyProgramId, parameters(input));
		case "getDimensions":
			return provider.getDimensions(companyProgramId, parameters(input));
		case "getDocumentSyncsPeriodically":
			return provider.getDocumentSyncsPeriodically(companyProgramId, parameters(input));
		case "saveDocumentsFromSaldeo":
			List<DocumentFromSaldeo> documents = MAPPER.readValue(new File(input), new TypeReference<List<DocumentFromSaldeo>>() {});
			return provider.saveDocumentsFromSaldeo(companyProgramId, documents);
		case "disableSynchronizedDocumentsFromSaldeo":
			return provider.disableSynchronizedDocumentsFromSaldeo(companyProgramId);
		case "isSynchronizedDocumentsFromSaldeoEnable":
			return provider.isSynchronizedDocumentsFromSaldeoEnable(companyProgramId);
		case "getDocumentExportOperation":
			return provider.getDocumentExportOperation();
		case "getDocumentExportSupportedOperation":
			return provider.getDocumentExportSupportedOperation();
		case "getDocumentExport":
			return provider.getDocumentExport(companyProgramId);
		case "getSettlementExport":
			return provider.getSettlementExport(companyProgramId);
		case "checkPossibilitySynchronizeForOperation":
			Set<ProviderOperation> operations = Arrays.stream(input.split(","))
					.map(name -> ProviderOperation.valueOf(name.trim()))
					.collect(Collectors.toCollection(() -> EnumSet.noneOf(ProviderOperation.class)));
			return provider.checkPossibilitySynchronizeForOperation(companyProgramId, operations);
		default:
			throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}

	/**
	 * The parameters a provider returned from its last call, as a JSON object of strings; none
	 * on a first call.
	 */
	private static ProviderParameters parameters(String input) throws IOException {
		Map<String, String> parameters = input == null ? new HashMap<>() : MAPPER.readValue(input, new TypeReference<HashMap<String, String>>() {});
		return ProviderParameters.newInstance(parameters);
	}
}
