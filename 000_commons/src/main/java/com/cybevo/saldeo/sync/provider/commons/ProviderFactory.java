package com.cybevo.saldeo.sync.provider.commons;

import com.cybevo.saldeo.sync.provider.commons.exceptions.ProviderInitializationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the providers loaded into the host: each provider registers its class under its
 * canonical name when the class is loaded, and the host creates it here by that name.
 */
public class ProviderFactory {

	private static final ProviderFactory INSTANCE = new ProviderFactory();

	private final Map<String, Class<? extends AbstractProvider>> providers = new ConcurrentHashMap<>();

	private ProviderFactory() {
	}

	public static ProviderFactory getInstance() {
		return INSTANCE;
	}

	public void registerProvider(String name, Class<? extends AbstractProvider> providerClass) {
		providers.put(name, providerClass);
	}

	/**
	 * Creates the provider registered under the name through its public (Map) constructor.
	 * A ProviderInitializationException thrown by that constructor is passed on as it is.
	 */
	public AbstractProvider createProvider(String name, Map<String, String> properties) throws ProviderInitializationException {
		Class<? extends AbstractProvider> providerClass = providers.get(name);
		if (providerClass == null) {
			throw new ProviderInitializationException(String.format("Provider not registered: %s", name));
		}
		try {
			return providerClass.getConstructor(Map.class).newInstance(properties);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ProviderInitializationException) {
				throw (ProviderInitializationException) e.getCause();
			}
			throw new ProviderInitializationException(String.format("Unable to create provider: %s", name), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ProviderInitializationException(String.format("Unable to create provider: %s", name), e);
		}
	}
}
