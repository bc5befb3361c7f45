package com.cybevo.saldeo.sync.provider.commons.domain.documentsync;

/**
 * State of a document in the source program: entered, or already booked.
 */
public enum DocumentSyncStatus {
	INTRODUCED,
	BOOKED
}
